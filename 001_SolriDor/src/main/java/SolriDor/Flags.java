/*
 * Holds three integer flag constants; FLAG_BUFFER_512 equals 512.
 */
package SolriDor;

public class Flags
{
	public static final int FLAG_ONE = 1;
	
	public static final int FLAG_BUFFER_512 = 0x200;
	
	public static final int FLAG_FOUR = 4;
}
