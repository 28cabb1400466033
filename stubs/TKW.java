/*
 * Stand-in for TKW.jar, the Toolkit Workbench program. TKW itself is outside code that the
 * installer only copies into <location>/TKW/TKW.jar; this class lets that jar exist and run.
 */
public class TKW
{
	public static void main(String[] args)
	{
		System.out.println("TKW.jar stand-in: the Toolkit Workbench is not part of this installer.");
	}
}
