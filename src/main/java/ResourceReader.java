import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
   This class is used to store a bunch of files in one larger file (a PLF file).
   The entries may either be stored inside the PLF file itself, or as separate
   files named by their three-digit index next to it.
 */

public
class ResourceReader {
	/**	The name of the resource file.
		It can be anything, following the JAR file naming conventions.
	*/
	private String		path;
	private String		basePath;

	/**	Array to store the file offsets in the DAT. */
	private int			offsets[];

	/**	Array  to store the file lengths. */
	private int			lengths[];

	/**	Array to store the file types.*/
	private byte		types[];

	/**	Total number of files in the DAT. */
	private short		count;

	/** Whether the entries are stored as separate files next to the index file. */
	private boolean hasSubdirectory = false;
	/** Whether offsets and lengths are stored as ints instead of shorts. */
	private boolean wideOffsets;

	/**
	 * Creates an instance of the filereader each time a DAT  file is to be read.
	 * Usage:<br>
	 * <br>
	 *<code>ResourceReader r = ResourceReader("/example.plf");<br>
	 * r.getImage(key);<br>
	 * </code><br>
	 * @param name the path to the resource file
	 */
	public ResourceReader(String name) {
		if (name == null || name.length() == 0)
			throw new IllegalArgumentException("PLFReader: provide a valid filename");

		// Resource names are looked up from the root of the JAR, so a leading slash is added when
		// missing.
		if (name.startsWith("/"))
			path = name;
		else
			path = "/".concat(name);

		// Open data file
		DataInputStream i = null;
		InputStream is = null;
		try {
			is = ShooterCanvas.openResource(getClass(), path);
			if (is == null)
				throw new NullPointerException("PLFReader: indexfile or resourcefile " + path + " not found");
			i = new DataInputStream(is);

			// Load the number of entries and allocate the index arrays
			count = i.readShort();
			offsets = new int[count];
			lengths = new int[count];
			types = new byte[count];

			// Whether to use 2- or 4-byte offsets
			if (i.read() == 1) {
				wideOffsets = true;
			}

			// Whether the entries are stored as separate files
			if (i.read() == 1) {
				hasSubdirectory = true;
				/*
				 * Split path to chop filename off -- we're only interested in the directory now.
				 * We'll need this later...
				 */
				int d = path.lastIndexOf('/');
				// Keeps the trailing slash, e.g. "/snd/music.plf" gives "/snd/".
				basePath = path.substring(0, d + 1);
			}

			/*	Read the index entries in sequence. Each entry holds the
			offset (only without separate files), the length and the
			type byte; offsets and lengths are ints or shorts depending
			on the wide flag.
			*/
			for (int index = 0; index < count; index++) {
				if (wideOffsets) {
					if (!hasSubdirectory) {
						// Offsets are only stored when the entries live inside this file.
						offsets[index] = i.readInt();
					}
					lengths[index] = i.readInt();
				} else {
					if (!hasSubdirectory) {
						// Short fields are signed, so sizes and offsets above 32767 need the wide
						// format.
						offsets[index] = i.readShort();
					}
					lengths[index] = i.readShort();
				}
				types[index] = i.readByte();
			}
			i.close();
        } catch (IOException ex) {
            try {
                if(i!=null) {
                    i.close();
                }
            } catch (Exception h) {  }
            // Read errors surface as IllegalArgumentException with the message of the IOException.
            throw new IllegalArgumentException("PLFReader: " + ex.getMessage());
		}
	}

	/** Returns the type of the file at the specified index.
	 */
	public int getType(int index) {
		return types[index];
	}

    /** Returns the mime type of the file at the specified index.
	 */
	public String getMimeType(int index) {
		String mime = null;
		// Types without a media type return an empty string; unknown types return null.
		switch (getType(index)) {
		case /* TYPE_MIDI */0:
			mime = "audio/midi";
			break;
		case /* TYPE_WAV */1:
			mime = "audio/x-wav";
			break;
		case /* TYPE_AMR */7:
			mime = "audio/amr";
			break;
		case /* TYPE_IMAGE */2:
			mime = "";
			break;
		case /* TYPE_TONE */6:
			mime = "audio/x-tone-seq";
			break;
		case /* TYPE_XML */3:
			mime = "";
			break;
		case /* TYPE_BINARY */8:
			mime = "";
			break;
		}
		return mime;
	}

	/** Returns the number of files in the PLF.
	 * @return the number of files in the PLF
	 */
	public int getCount() {
		return count;
	}

	/**
	 * Creates an image from the bytes of the entry at the given index.
	 *
	 * @param key the index
	 *
	 * @return the image, or <code>null</code> if it could not be created
	 */
	public Image getImage(int key) {
		byte[] b = readResource(key);
		Image img = null;
		try {
			// Any failure, including a null byte array, yields a null image instead of an
			// exception.
			img = Image.createImage(b, 0, b.length);
		} catch (Exception ex) {}
		return img;
    }

	/**
	 * Extracts the bytes of the entry at the given index.
	 *
	 * @param key the index
	 *
	 * @return new array holding the bytes, or <code>null</code> if they could not be read
	 */
	public byte[] readResource(int key) {
		DataInputStream i = null;
		byte[] tmp = new byte[lengths[key]];
		try {
			if (hasSubdirectory) {
				// Separate files are named by their index padded to three digits, e.g. entry 7 is
				// "/snd/007".
				String fn = basePath.concat(padIndex(key));
				i = new DataInputStream(ShooterCanvas.openResource(getClass(), fn));
			} else {
				i = new DataInputStream(ShooterCanvas.openResource(getClass(), path));
				// Offsets count from the start of the file, which is reopened for every read. A skip
				// may stop short, so it goes on until the offset; where it skips nothing a byte is
				// read instead, which throws at the end of the file.
				for (int left = offsets[key]; left > 0; ) {
					int skipped = i.skipBytes(left);
					if (skipped == 0) {
						i.readByte();
						skipped = 1;
					}
					left -= skipped;
				}
			}
			i.readFully(tmp);
			i.close();
		} catch (Exception ex) {
			tmp = null;
			try {
				if (i != null)
					i.close();
			} catch (Exception ignore) {
			}
		}

		return tmp;
	}

	private String padIndex(int k) {
		// Pads to at least three digits; indexes above 999 keep all their digits.
		StringBuffer num = new StringBuffer(k + "");
		while (num.length() < 3) {
			num.insert(0, "0");
		}

		return num.toString();
	}
}
