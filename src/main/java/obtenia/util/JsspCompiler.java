/*
 * Compiles a template whose text is mixed with script tags into plain script source: literal text
 * becomes print_fname("...") calls, "<%=" expressions become print_fname(expr) calls, "<%"
 * scriptlets are copied verbatim, "<%--" comments are dropped and "<%@ include file=... %>"
 * directives are compiled recursively and spliced in place. Resources are loaded through the class
 * loader after path normalisation, and the loader reports the resource's directory so that
 * includes resolve relative to the including file. Files ending in ".js" or ".JS" are returned
 * unchanged.
 */
package obtenia.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class JsspCompiler {

	private static Logger log = Logger.getLogger(JsspCompiler.class.getName());

	private static final boolean SKIP_CRLF = true;
	private static final int TEXT = 0;
	private static final int DIRECTIVES = 1;
	private static final int SCRIPTLET = 2;
	private static final int EXPRESSION = 3;
	private static final int COMMENT = 4;

	/**
	 * Normalises a resource path: backslashes become slashes, "name/../" pairs are removed, "./"
	 * becomes "/" and slash runs collapse; e.g. "a\b/../c/./d" becomes "a/b/../c/./d", then
	 * "a/c/./d", then "a/c//d", then "a/c/d".
	 */
	private String canonizePath(String pfname) throws Exception {
		return pfname
				.replaceAll("\\\\", "/")
				.replaceAll("[^/]+/[.][.]+/", "")
				.replaceAll("[.]/", "/")
				.replaceAll("/+", "/");
	}

	private String parentPath(String pfname) throws Exception {
		int idx = pfname.lastIndexOf('/');
		return idx == -1 ? "" : pfname.substring(0, idx);
	}

	/**
	 * Lines are rejoined with "\n", so "\r\n" endings arrive as "\n". The directory of the
	 * normalised name is appended to sb_parent as a second result for include resolution.
	 */
	private String read_resource_as_utf_text(String fname0, StringBuffer sb_parent) throws Exception {
		String fname = canonizePath(fname0);
		log.fine("read_resource_as_utf_text fname=" + fname);

		InputStreamReader in = new InputStreamReader(getClass().getClassLoader().getResourceAsStream(fname), "UTF-8");

		BufferedReader br = new BufferedReader(in);
		String line = null;
		StringBuffer text = new StringBuffer();
		while ((line = br.readLine()) != null) {
			text.append(line).append("\n");
		}
		br.close();
		log.fine("parent=" + parentPath(fname));
		sb_parent.append(parentPath(fname));
		return text.toString();
	}

	public String readAndCompile(String fname, final String print_fname0) throws Exception {
		StringBuffer sb_parent = new StringBuffer();
		String text = read_resource_as_utf_text(fname, sb_parent);
		StringBuffer sb = new StringBuffer();

		String print_fname = print_fname0;

		String java_version = System.getProperty("java.version");
		// On Java versions other than 1.6 and 1.7, the compatibility loader is emitted once per
		// call, before the first scriptlet that mentions importPackage.
		boolean w_need_package = !java_version.matches("^1[.][67][.].*");
		log.fine("java_version=" + java_version + " w_need_package=" + w_need_package);

		if (!fname.endsWith(".js") && !fname.endsWith(".JS")) {
			int currpos = 0;

			Matcher minc;
			int idx = 0;
			int len0 = 0;
			int token_size = 0;
			int type;
			// The tag checks run in a fixed order: "<%=", "<%--" and "<%@" must be tested before
			// the bare "<%", or they would be read as scriptlets. The loop ends once no closing or
			// opening tag is found (idx == -1).
			while (idx != -1) {
				if (text.startsWith("<%=", currpos)) {
					type = EXPRESSION;
					currpos += 3;
					idx = text.indexOf("%>", currpos);
					len0 = 2;
				} else if (text.startsWith("<%--", currpos)) {
					type = COMMENT;
					currpos += 4;
					idx = text.indexOf("--%>", currpos);
					len0 = 4;
				} else if (text.startsWith("<%@", currpos)) {
					type = DIRECTIVES;
					currpos += 3;
					idx = text.indexOf("%>", currpos);
					len0 = 2;
				} else if (text.startsWith("<%", currpos)) {
					type = SCRIPTLET;
					currpos += 2;
					idx = text.indexOf("%>", currpos);
					len0 = 2;
				} else {
					type = TEXT;
					idx = text.indexOf("<%", currpos);
					len0 = 0;
				}

				// When no terminator is found, the token runs to the end of the text.
				token_size = idx == -1 ? text.length() - currpos : idx - currpos;

				String token = idx == -1 ? text.substring(currpos) : text.substring(currpos, currpos + token_size);

				switch (type) {
				case TEXT:
					sb.append(print_fname + "(\"").append(quoteC(token)).append("\");\n");
					break;

				case EXPRESSION:
					sb.append(print_fname + "(").append(token).append(");\n");
					break;

				case DIRECTIVES:
					minc = Pattern.compile(".*\\binclude.*\\bfile=\"(.+?)\".*", Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(token);
					if (minc.matches()) {
						log.fine("minc=" + minc);
						// The include name is resolved against the including file's directory, or
						// is used as given when that directory is empty.
						String fname2 = sb_parent.length() == 0 ? minc.group(1) : sb_parent + "/" + minc.group(1);
						log.fine("fname2=" + fname2);
						String text2 = readAndCompile(fname2, print_fname);
						sb.append(text2);
					} else {
						throw new Exception("Invalid directive [" + token + "]");
					}
					break;

				case SCRIPTLET:
					if (w_need_package) {
						if (token.indexOf("importPackage") >= 0) {
							sb.append("load('nashorn:mozilla_compat.js');\n");
							w_need_package = false;
						}
					}

					sb.append(token).append("\n");
					break;
				}

				// Trace for "a<%=x%>\nb": TEXT "a" (currpos 1), then EXPRESSION "x" with the
				// closing tag at 5, so currpos becomes 7 and the "\n" is skipped to 8; then TEXT
				// "b\n" reaches the end.
				currpos = idx + len0;
				// skip the line break that follows a closing tag
				if (SKIP_CRLF && idx > 0 && len0 > 0) {
					if (currpos < text.length() && text.charAt(currpos) == '\r')
						currpos++;
					if (currpos < text.length() && text.charAt(currpos) == '\n')
						currpos++;
				}
			}

		} else {
			sb.append(text);
		}
		return sb.toString();
	}

	/**
	 * Escapes text so it fits inside a double-quoted script literal: backslash, quote and newline
	 * are escaped and carriage returns are dropped.
	 */
	private static String quoteC(String text0) {
		StringBuffer sb = new StringBuffer();
		char c = ' ';
		char[] text = text0.toCharArray();
		for (int i = 0; i < text.length; i++) {
			c = text[i];
			switch (c) {
			case '\\':
				sb.append("\\\\");
				break;

			case '\r':
				break;

			case '\n':
				sb.append("\\n");
				break;

			case '"':
				sb.append("\\\"");
				break;

			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
