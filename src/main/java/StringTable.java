import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * The game's strings, read from /strings.txt: one string per line, line i holding string i.
 */
public class StringTable
{
	/**
	 * Empty until load() runs, so get() before that throws.
	 */
	private static String[] strings = new String[0];

	/** Reads the string file. */
	public static void load() {
		Vector lines = new Vector();
		try {
			InputStream stream = ShooterCanvas.openResource("".getClass(), "/strings.txt");
			InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
			StringBuffer line = new StringBuffer();
			int ch;
			while ((ch = reader.read()) != -1) {
				if (ch == '\n') {
					lines.addElement(line.toString());
					line.setLength(0);
				} else {
					line.append((char) ch);
				}
			}
			// The text after the last '\n' is kept too, so a file ending in a newline gives an
			// empty last string.
			lines.addElement(line.toString());
			reader.close();
		} catch (Exception e) {
			System.out.println("StringTable: " + e);
		}
		// A read failure still keeps the lines read before it.
		strings = new String[lines.size()];
		lines.copyInto(strings);
	}

	/** Returns string i. */
	public static String get(int index) {
		return strings[index];
	}
}
