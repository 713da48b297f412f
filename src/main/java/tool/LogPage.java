package tool;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import logger.Logger;

/**
 * This class is used as wrapper for log page and information That included werein<br>
 */
public class LogPage {
	
	private static final String c_REQUESTED_PAGE 		= "RequestedPage";
	private static final String c_HAS_PREV               = "HasPrev";
	private static final String c_HAS_NEXT               = "HasNext";
	private static final String c_YEAR                   = "Year";	
	
	private static final String c_DIRECTION_PREV_PAGE 		= "Prev";
	private static final String c_DIRECTION_NEXT_PAGE 		= "Next";
	private static final String c_DIRECTION_CURRENT_PAGE = "Current";
	
	/** Full path to page, page number should be appended to the end \ allpusers\common app date\dxs\listenerdetq_pages -> listenerdetq_pages_01 */
	private String fullFilePathConstantPart;
	
	/** The extention of the file is the reminder of the full log file name */ 
	private String extFileName;
	
	/** Has the previous page */
	private boolean hasPrev;
	
	/** Has the next page */
	private boolean hasNext;
	
	/** Current page if -1 then artificial value */
	private Integer page = null;
	
	/** The year of the page */
	private int year;
	
	/** Whether to use week/month for split of the file */
	private int timeRangeType;
	
	/**
	 * Holds all files that relevants to this year<br>
	 * such as realTraffic_prevYear_01 ------ realTraffic_prevYear_52/53/54 or<br>
	 * realTraffic_prevYear_01 ------ realTraffic_prevYear_12 <br> 
	 * depends on time range type<br>
	 * Every element in the array is either the Filename if file exists<br>
	 * or null which means does not exists <br>
	 */
	private List<String> logFileList;


	/**
	 * @param path_without_file - Path to where the log files locates (without the file it self)<br>
	 * for example \\allusers\\common appdata\\dxs\\<br>
	 * @param filePrefix - The prefix of the file what is common between it's pages<br>
	 * @param extention - The extention of the file what is common between it's pages<br>
	 * for example : .log
	 * @param currPage - current page, or null if default
	 * @param year - The year of requested page<br>
	 * @param timeRangeType - Whether to use week/month for split of the file,<br>
	 * Calendar.WEEK_OF_YEAR/Calendar.MONTH
	 * @param direction - get me next or prev according to last page
	 */
	public LogPage(String path_without_file,
			           String filePrefix,
			           String extention,
			           Integer currPage, 
			           Integer year,
			           int timeRangeType,
			           String direction) {
		fullFilePathConstantPart = path_without_file + filePrefix;
		this.extFileName = extention;
		
		this.timeRangeType = timeRangeType;
		
		initLogList();
		
		if (year == null) // Not requested year, get's the current
			year = getCurrentYear();
		
		updatePageState(currPage,
				            direction,
				            year);
	}
	
	/**
	 * Finds the next previous log page according to current page that supplied<br>
	 * and updates all page state<br>
	 * If no such page exists the current page is kept<br>
	 * 
	 * @param currentPage - parsed from here min and max<br>
	 * if -1 then defult was set (current year first page)<br>
	 * @param direction - direction to be followed (PREV, NEXT, CURRENT)
	 * @param year
	 */
	private void updatePageState(Integer currentPage, String direction, Integer year) {
		
		// New LogPage without setupping current file
		if (currentPage == null || currentPage == -1) {
			// A null or -1 page falls back to the page found at construction, or else the current
			// week or month number.
			if (page != null) {
				currentPage = page; // Setup former page
			} else { // First time ever asking page
				currentPage = getCurrentTime(); 			// Try to set as current time			
			}
		}
		
		if (c_DIRECTION_PREV_PAGE.equals(direction)) {
			// Pages are one-based numbers; finders return null when no other existing page is
			// found.
			Integer newPage = findPrevPage(currentPage);
			
			if (newPage != null) {
				page = newPage;
				hasPrev = findPrevPage(page) != null;
				hasNext = true;
			} else {
				Logger.ERROR("User pressed next page but no such page found, current page will be returned");
				
				page = currentPage;
				hasPrev = findPrevPage(page) != null;
				hasNext = findNextPage(page) != null;
			}
			
			// Stepping back past page 1 wraps to the end of the list, so a larger page number
			// means the previous year. Example: from page 1 back to page 52 in 2024 gives year
			// 2023.
			this.year = (page > currentPage) ? year - 1 	: year;
			
		}
		else if (c_DIRECTION_NEXT_PAGE.equals(direction)) {
			Integer newPage = findNextPage(currentPage);
			
			if (newPage != null) {
				page = newPage;
				hasPrev = true;
				hasNext = findNextPage(page) != null;
			} else {
				Logger.ERROR("User pressed next page but no such page found, current page will be returned");
				
				page = currentPage;
				hasPrev = findPrevPage(page) != null;
				hasNext = findNextPage(page) != null;
			}
			
			// Stepping forward past the end wraps to the start, so a smaller page number means the
			// following year.
			this.year = (page < currentPage) ? year + 1 	: year;
		}
		else {
			page = currentPage;
			hasPrev = findPrevPage(page) != null;
			hasNext = findNextPage(page) != null;
			this.year = year;
		}
	}	

	/**
	 * @param page - The page that we asking for, if null then filename defaults to the constant prefix + extention <br>
	 * also if null then this filename will be considered as current file (with no number at the end) <br>
	 * @return - The full path string bounded by page this string still might point to on a none existing file
	 */
	private String buildLogFileName(Integer page) {
		StringBuilder fullPath = new StringBuilder();
		fullPath.append(fullFilePathConstantPart);
		
		if (page != null) {
			// Two-digit padding: page 3 becomes "_03", page 12 stays "_12".
			fullPath.append("_").append(String.format("%02d", page));
		}
		
		fullPath.append(extFileName);
		
		return fullPath.toString();
	}
	
	/**
	 * @param initPage - From where to start looking <br>
	 * @return The next page, or null if there is none<br>
	 */
	private Integer findNextPage(Integer initPage) {
		Integer result = null;
		
		if (initPage != null) {
			// Converts the one-based page to a list index; the default file's index marks the
			// boundary between this year and the previous year's wrap-around.
			initPage--;
			int defaultLogFileIndex = getNumberOfDefaultPage() - 1;
												
			if (initPage < defaultLogFileIndex) {
				result = findNextExistingInIndexRange(initPage + 1, defaultLogFileIndex);
				result = Integer.valueOf(-1).equals(result) ? null : result;
			} else if (initPage > defaultLogFileIndex) {
				// Past the boundary the search goes to the end of the list first, then wraps to
				// the start up to the boundary.
				if ((result = findNextExistingInIndexRange(initPage + 1, logFileList.size() - 1)) == -1) {	
					result = findNextExistingInIndexRange(0, defaultLogFileIndex);
					result = Integer.valueOf(-1).equals(result) ? null : result;
					// Compares Integer with int by value; landing back on the start page means no
					// other page exists.
					if (result == initPage) {
					    result = null;
					}
				}			
			}
		}
		
		// Converts the list index back to a one-based page number.
		if (result != null)
			result++;
		
		return result;
	}

	/**
	 * @param initPage - From where to start looking <br>
	 * @return The prev page, or null if there is none<br>
	 */
	public Integer findPrevPage(Integer initPage) {
		Integer result = null;
		
		if (initPage != null) {
			initPage--;
			
			int defaultLogFileIndex = getNumberOfDefaultPage() - 1;
			
			if (initPage > defaultLogFileIndex) {
				// Above the boundary the search stays above it, so it cannot cross into the
				// current period's pages.
				result = findPrevExistingInIndexRange(initPage - 1, defaultLogFileIndex + 1);
				result = Integer.valueOf(-1).equals(result) ? null : result;
			} else if (initPage <= defaultLogFileIndex) {
				if ((result = findPrevExistingInIndexRange(initPage - 1, 0)) == -1) {						
					// Below the boundary, it wraps from the end of the list down to just above the
					// boundary.
					result = findPrevExistingInIndexRange(logFileList.size() - 1, defaultLogFileIndex + 1);
					result = Integer.valueOf(-1).equals(result) ? null : result;
				}			
			}
		}
		
		if (result != null)
			result++;
		
		return result;
	}

	/**
	 * Returns current week/month according to timeRange
	 * 
	 * @return
	 */
	private int getCurrentTime() {
		int currentTime = Calendar.getInstance().get(timeRangeType);
		
		// Calendar months are zero based
		if (Calendar.MONTH == timeRangeType) {
			currentTime++;
		} else if (Calendar.WEEK_OF_YEAR != timeRangeType) {
			throw new IllegalArgumentException("Unsupported range time: " + timeRangeType);
		}
		
		return currentTime;
	}

	/**
	 * @return Returns the maximum of week/month according to time range
	 */
	private int getTimeRangeMax() {
		// One slot beyond the maximum leaves room for a page numbered max+1. Example: 52 weeks
		// gives 53 slots, so page 53 fits at index 52.
		int result = Calendar.getInstance().getActualMaximum(timeRangeType);
		result++;
		return result;
	}

	/**
	 * @return Returns the minimum of week/month according to range
	 */
	private int getTimeRangeMin() {
		return Calendar.getInstance().getActualMinimum(timeRangeType);
	}

	/**
	 * Returns current year
	 * @return
	 */
	private int getCurrentYear() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	/**
	 * Figures out all possible files attributes and initializes logFileList by proper file names<br>
	 * so logFileList will be order accordylu<br>
	 * According to this order the list will be searched
	 */
	private void initLogList() {
		
		// Arrays.asList gives a fixed-size list: set works, but add and remove throw.
		String [] emtyArr = new String [getTimeRangeMax()]; // initialize emty array
		
		Arrays.fill(emtyArr, null);
		logFileList = Arrays.asList(emtyArr);
		
		String currentFile = buildLogFileName(null); // default
		Integer numberOfCurrentPage = getNumberOfDefaultPage(); // Default value is current page
		
		if (HandleFiles.isExists(currentFile)) {
			// The default file's slot is set by its modification week or month, not by a suffix in
			// its name.
			logFileList.set(numberOfCurrentPage - 1, currentFile);
			page = numberOfCurrentPage;
		}		
		// Put prev pages before current page
		for (int i = numberOfCurrentPage - 1 ; i >= 1 ; i--) {
			
			currentFile = buildLogFileName(i); 
			
			if (HandleFiles.isExists(currentFile)) {
				logFileList.set(i - 1, currentFile); 
			}
		}
		
		for (int i = getTimeRangeMax() ; i > numberOfCurrentPage ; i--) {
			currentFile = buildLogFileName(i);
			
			if (HandleFiles.isExists(currentFile)) {
				logFileList.set(i - 1, currentFile); 
			}
		}	
	}
	
	/**
	 * Finds next log page
	 * @param startInd
	 * @param endInd
	 * 
	 * @return -1 if does not exists
	 */
	private Integer findNextExistingInIndexRange(int startInd, int endInd) {
		Integer result = null;
		
		if (startInd <= endInd) {
			for (int i = startInd ; i <= endInd ; i++) {
				if (logFileList.get(i) != null) {
					result = i;
					break;
				}	
				// With endInd below the last index, an empty range leaves result null rather than
				// -1, and callers turn null into "none".
				if (i == (logFileList.size() - 1)) {
					result = -1;
				}
			}
		} else {
			result = -1;
		}
		return result;
	}

	/**
	 * Finds prev log page
	 * @param startInd
	 * @param endInd
	 * 
	 * @return -1 if does not exists
	 */
	private Integer findPrevExistingInIndexRange(int startInd, int endInd) {
		Integer result = null;
		
		if (startInd >= 0) {
			for (int i = startInd ; i >= endInd ; i--) {
				if (logFileList.get(i) != null) {
					result = i;
					break;
				}	
				// A search that stops at an endInd above zero returns null instead of -1 when
				// nothing is found.
				if (i == 0) {
					result = -1;
				}
			}
		} else {
			result = -1;
		}
		return result;
	}

	/**
	 * Determines the page number of the file at the requested path<br>
	 * from its last modification date, as week or month according to the time range type<br>
	 * 
	 * @param logPath - Represents the path to the log file, from where we want to get it''s page<br>
	 * 
	 * @return - Null if the file does not exist, recommending to use current date<br>
	 * 
	 */
	private Integer getNumberOfPage(String logPath) {
		File log = new File(logPath);
		
		if (!log.exists()) {
			return null; // Default to current time if no current file
		}		
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(log.lastModified()));
		
		if (Calendar.WEEK_OF_YEAR == timeRangeType) { // Weekly
			int week = cal.get(Calendar.WEEK_OF_YEAR);
			
			// Use week 53 instead of week 1 of next year
			if (week == 1 && cal.get(Calendar.DAY_OF_YEAR) > 350) {
				return 53;
			}
			
			return cal.get(Calendar.WEEK_OF_YEAR);
		}
		
		// Months are zero-based in Calendar, so January gives page 1.
		return cal.get(timeRangeType) + 1;
	}
	
	/**
	 * @return the page of the default log file, or the current page when that file does not exist
	 */
	private int getNumberOfDefaultPage() {
		Integer defaultPage = getNumberOfPage(buildLogFileName(null));
		return (defaultPage == null) ? getCurrentTime() : defaultPage;
	}
	
	/**
	 * Finds the name of the page log file<br>
	 * of the current instance<br>
	 * 
	 * @return Page file name
	 */
	public String getPageFileName() {
		// Returns null when the page slot has no file.
		return logFileList.get(page - 1);
	}
	
	/**
	 * Converts the page and year of this instance to date xml<br>
	 * 
	 * @return
	 */
	public String getDateOfRangeXML() {
		DateParser dp = DateParser.getInstance();
		Calendar cal = Calendar.getInstance();
		
        if (page > -1) {
    		// Pages are one-based, while Calendar months are zero-based. The day is set to 1
    		// first, so that a month page does not roll over into the next month.
    		cal.set(Calendar.DAY_OF_MONTH, 1);
    		cal.set(timeRangeType, Calendar.MONTH == timeRangeType ? page - 1 : page);
    		cal.set(Calendar.YEAR, year);
        }
		
		return dp.toXml(cal);
	}
	
	/**
	 * Returns the paging state into Pager xml object
	 */
	public String getPagingStateXML() {
		String xml = new String();
		// Attribute fragment with no surrounding element; values are not escaped.
		xml = c_REQUESTED_PAGE + "=\"" + String.valueOf(page) + "\" ";  
		xml+=  c_HAS_PREV + "=\"" + String.valueOf(hasPrev) + "\" ";   
		xml+=  c_HAS_NEXT + "=\"" + String.valueOf(hasNext) + "\" ";
        xml+=  c_YEAR + "=\"" + String.valueOf(year) + "\"";
		return xml;
	}

}
