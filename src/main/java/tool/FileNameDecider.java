/*
 * A strategy for choosing a file name: decide returns the chosen name.
 */
package tool;

public interface FileNameDecider {
	public String decide();
}
