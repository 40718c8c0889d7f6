/*
 * Stands in for the native host program, which calls V6 through JNI. It only passes its arguments
 * on to V6.zip or V6.unzip; without the host's native library, V6's processMessages does nothing.
 *
 *   zip ZIP FOLDER GLOB...
 *   unzip ZIP FOLDER
 */
import java.util.Arrays;

import de.syvalio.project.V6;

public class Host {

	public static void main(String[] args) throws Exception {
		if (args.length >= 4 && args[0].equals("zip")) {
			V6.zip(args[1], args[2], Arrays.copyOfRange(args, 3, args.length));
		} else if (args.length == 3 && args[0].equals("unzip")) {
			V6.unzip(args[1], args[2]);
		} else {
			System.err.println("usage: zip ZIP FOLDER GLOB... | unzip ZIP FOLDER");
			System.exit(2);
		}
	}

}
