package app.game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * A text table read from a UTF-8 resource of "N=text" lines; a line that does not start with a
 * digit is a comment. The file is read on first use. The static get reads the UI table
 * /texts.txt.
 */
public final class Texts {
	private static Texts ui;

	private String resource;
	private Hashtable entries;

	/**
	 * @param resource the table's resource name, e.g. "/textbank.txt"; nothing is read yet.
	 */
	public Texts(String resource) {
		this.resource = resource;
	}

	/**
	 * @param n the text index.
	 * @return this table's text n, or "" for an unknown index.
	 */
	public String getEntry(int n) {
		if (this.entries == null) {
			this.load();
		}
		String s = (String) this.entries.get(new Integer(n));
		return s == null ? "" : s;
	}

	/**
	 * @param n the text index.
	 * @return text n of the UI table /texts.txt, or "".
	 */
	public static String get(int n) {
		if (ui == null) {
			ui = new Texts("/texts.txt");
		}
		return ui.getEntry(n);
	}

	/**
	 * @param resource a resource name, e.g. "/map_1.txt".
	 * @return the whole resource read as UTF-8 text.
	 */
	public static String read(String resource) throws IOException {
		InputStream in = Texts.class.getResourceAsStream(resource);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		return new String(out.toByteArray(), "UTF-8");
	}

	private void load() {
		this.entries = new Hashtable();
		try {
			String data = read(this.resource);
			int start = 0;
			while (start < data.length()) {
				int end = data.indexOf('\n', start);
				if (end < 0) {
					end = data.length();
				}
				String line = data.substring(start, end);
				start = end + 1;
				if (line.endsWith("\r")) {
					line = line.substring(0, line.length() - 1);
				}
				int eq = line.indexOf('=');
				if (line.length() > 0 && Character.isDigit(line.charAt(0)) && eq > 0) {
					this.entries.put(new Integer(Integer.parseInt(line.substring(0, eq).trim())),
							line.substring(eq + 1));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
