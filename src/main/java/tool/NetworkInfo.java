package tool;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import logger.Logger;

import org.apache.regexp.RE;

/**
 * Caches network facts once per class load; every getter returns what the static block found, so
 * changes after load are not seen.
 */
public final class NetworkInfo{
    private static String macAddress;
    private static List<String> ipList;
    private static String hostName;
    private static String hostIp;
    
    static{
        setMacAddress();
        setHostName();
        setHostIp();
        setLocalIpAddresses();
    }
        
    /**
     * Get MAC address of Host. call this function get MAC Address of the caller.
     * @return string containing MAC as substring of it. 
     */
    public final static String getMacAddress(){
        return macAddress;
    }
    /**
     * Get name of local Host.
     * @return string containing Hostname as substring of it.
     */
    public final static String getHostName(){
        return hostName;
    }
    
    public static String getHostIp() {
    	return hostIp;
    }
            
    /**
     * Returns the live cached list; an empty list means interfaces could not be read or none had
     * addresses.
     */
    public final static List<String> getLocalIpAddresses(){
    	return ipList;
    }
    // ---------------   Private Methods -------------------    

    /**
     * Runs the OS specific network configuration command and parses the MAC address out of its output.
     * If the command fails or its output does not match the expression, no MAC address is set.
     */
    private final static void setMacAddress(){
        // Any OS name not starting with Windows or Linux is parsed with the "ether" pattern of
        // ifconfig.
        String os = System.getProperty("os.name");
        String command = null;
        String regExp = null;
        try{
            if(os.startsWith("Windows")) {    
                regExp = "Physical Address.*?:\\s+(\\S+)";
                command = "ipconfig /all";
            } else {     
                command = "ifconfig -a";
                if(os.startsWith("Linux")) {
                    // Older ifconfig prints "HWaddr", newer prints "ether".
                    regExp = "(?:HWaddr|ether)\\s+(\\S+)";
                } else { //mac
                    regExp = "ether\\s+(\\S+)";
                }
            }
            String commandResult = runCommand(command);
            // Only the first match is kept, so on a machine with several adapters this is
            // whichever address the command prints first.
            macAddress = parseResult(commandResult, regExp);
        }
        catch(Exception e){
            Logger.ERROR("Failed to extract MAC address " + e.toString());
        }
    }
    /**
     * Try to get host name by running the hostname command and parsing its output.
     * On failure the system property weltetra.hostname is set to "UNKNOWN HOSTNAME".
     */ 
    private final static void setHostName(){
        try{
            // Captures the first non-blank token, skipping a leading line break; trailing
            // whitespace from the command never reaches hostName.
            hostName = parseResult(runCommand("hostname"), "\\r?\\n?\\s*(\\S+)");
        }
        catch(Exception e){
            Logger.ERROR("Failed to extract Hostname " + e.toString());
            // hostName stays null here; only the system property carries the fallback text.
            System.setProperty("weltetra.hostname", "UNKNOWN HOSTNAME");
        }               
    }
       
    private static final void setLocalIpAddresses() {
    	 	
    	// Created before the try so the getter never returns null, even when lookup fails.
    	ipList = new ArrayList<String>();
    	try {
    		 List<InetAddress> inetAddresses = getAllLocalUsingNetworkInterface();
    		 for(InetAddress inetAddress : inetAddresses) {
    			 ipList.add(inetAddress.getHostAddress());
    		 }
    	} catch(UnknownHostException e) {
    		Logger.SYSTEM("Failed to find local IP's: " + e);
    	}
        
    }
    /**
     * Sets the host Ip
     *
     */
    private final static void setHostIp(){
    	
            InetAddress result = null;

            try {
                    result = InetAddress.getLocalHost();

                    // A loopback answer is discarded so the host is reported by a routable
                    // address.
                    if(result.isLoopbackAddress()) {
                            result = null;
                            Logger.LOG("Trying to set local host IP addres getLocalHost returned Loop back Address. this is not that we want and we will try different ways.");
                    }


            } catch (UnknownHostException e) {
                    Logger.ERROR("Failed to get Local host by InetAddress.getLocalHost() we will try different ways." , e);
            }

            if(result == null) { //trying getAllLocalUsingNetworkInterface
                    try { 		
                            List<InetAddress> addrs = getAllLocalUsingNetworkInterface();
                            // No break: the last non-loopback address in interface order wins, not
                            // the first, and it may be IPv6.
                            for(InetAddress inetAddress : addrs) {
                                    if(!inetAddress.isLoopbackAddress()) {
                                            result = inetAddress;
                                    }
                            }
                    } catch(UnknownHostException uhe) {
                            Logger.ERROR("Failed to get Local host by getAllLocalUsingNetworkInterface we will try different way.",uhe);
                            result = null;
                    }
            }
            if(result == null) { //trying last oprtion we can (getHostName())
                    try {
                            // Runs after setHostName in the static block; if that left hostName
                            // null this resolves to the loopback address.
                            result = InetAddress.getByName(getHostName());				
                    } catch(UnknownHostException uhe) {
                            Logger.ERROR("Failed to get Local host by creating InetAddress from hostname",uhe);
                    }
            }
            
            // Stays null only when all three strategies failed.
            hostIp = result != null ? result.getHostAddress() : null;
    }
    
    

    /**
     * Return Host Name by executing hostname command as runtime process, and reading output result from process InputStream.
     * @return hosNameStr : Computer Name.
     */
    private static String getLocalHostNameUsingRuntime() {

            StringBuilder hosNamestr = new StringBuilder();
            try {
                    InputStream is = Runtime.getRuntime().exec("hostname").getInputStream();
                    // Get the input stream and read from it
                    BufferedReader  br = new BufferedReader( new InputStreamReader(is) );
                    String line;
                    while( (line = br.readLine()) != null ) {
                            hosNamestr.append(line);
                    }

            } catch(IOException ioe){
                    Logger.ERROR("Failed to read the result of hostname command.",ioe);
            }

            return hosNamestr.toString();
    }
    
    /**
     * Collects all addresses of all local network interfaces.
     * @throws UnknownHostException if the network interfaces cannot be read
     */
    private static final List<InetAddress> getAllLocalUsingNetworkInterface()
    throws UnknownHostException{
    	
        List<InetAddress> addresses = new ArrayList<InetAddress>();
        Enumeration<NetworkInterface> e = null;
        try {
                e = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException ex) {
                // A SocketException is rethrown as UnknownHostException so callers handle one
                // checked type.
                throw new UnknownHostException("127.0.0.1");
        }
        // Includes loopback and down interfaces; callers filter as they need.
        while(e.hasMoreElements())
        {
            NetworkInterface ni = e.nextElement();
            Enumeration<InetAddress> e2 = ni.getInetAddresses();
            while(e2.hasMoreElements())
            {
                addresses.add(e2.nextElement());
            }
        }
        return addresses;
    }
    
    /**
     * runs a shell, dos command and accumulated console output into string, and returns it. 
     * @param command shell, dos cmd command... 
     * @return command output                   
     */ 
    private final static String runCommand(String command) throws IOException{

        Process p = Runtime.getRuntime().exec(command);
        InputStream stdoutStream = new BufferedInputStream(p.getInputStream());
            
        StringBuffer buffer= new StringBuffer();
 
        while (true){
            // Reads until end of stream, so this blocks until the command closes its output;
            // stderr is not read.
            int c = stdoutStream.read();
            if (c == -1){
                break;
            }
            // Each byte is cast straight to a char, so only single byte text such as ASCII comes
            // through intact.
            buffer.append( (char) c);
        }
 
        String outputText = buffer.toString();
 
    //  Close the InputStream
        stdoutStream.close();
        return (outputText);    
    }
  

    /**
     * parse MAC Address value out of raw string returned as a result from execution!!
     * raw string is console output that containing MAC Address.
     * @param result raw string - console output representation.
     * @param c_RE expression to find: MAC address value. c_RE must contain at least one Parenthesized Subexpression.
     * @return Mac address found as String type variable. can be null if no subexpression found.
     */
    private final static String parseResult(String result,String c_RE ){
        String parsed = null;
        try{
            //parse result, extract mac address out of it.
            RE reCmd = new RE(c_RE,RE.MATCH_MULTILINE | RE.MATCH_NORMAL);
            if(reCmd.match(result))
                parsed = reCmd.getParen(1);
            else{
                // The same "MAC address" text is logged when a host name fails to parse.
                String err = "Fail parse MAC address. result: [" + result + "] parsing Rule: [" + c_RE + "]";
                System.err.println(err);
                System.err.flush();
                Logger.ERROR(err);
            }                       
        }
        catch( Exception re ){
            String err = "Fail parse MAC address. result [" + result +"] parsing Rule: [" + c_RE + "]\r\n" + re.toString();
            System.err.println(err);
            System.err.flush();
            Logger.ERROR(err);                          
        }       
        return parsed;
    }

    public final static void main(String[] args){
        try{
            int counter=1;
            for (String ip :  getLocalIpAddresses()){
                System.out.println(counter + ") " + ip);
                counter++;
            }
        }
        catch(Throwable t) {
            t.printStackTrace();
        }
    }
}
