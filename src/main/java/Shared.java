final class Shared
{
	// raw PNG bytes; [3] is the full-screen eighth picture
	static byte[][] imageResources = new byte[ 4 ][];

	// zero-ended text drawn over the full-screen picture
	static char[] textBuffer = new char[ 80 ];
}
