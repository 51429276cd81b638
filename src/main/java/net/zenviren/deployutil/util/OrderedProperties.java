/*
 * A Properties that records key insertion order and the lines of the last load, so store writes
 * keys in file order with the comment lines above them. load reads all input into a string, parses
 * it with Properties.load, whose put calls fill keys, then reads the same string again into
 * lineList. store walks keys, writes each key's comments from getComments, then the escaped
 * key=value line.
 */
package net.zenviren.deployutil.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import net.zenviren.deployutil.log.Logger;
import net.zenviren.deployutil.log.LoggerFactory;

/**
 * 能保持顺序的Properties，并保留注释的读写
 */
public class OrderedProperties extends Properties {

	private static final Logger log = LoggerFactory.getLogger(OrderedProperties.class);

	private static final long serialVersionUID = -4627607243846121965L;

	/**
	 * A LinkedHashSet keeps a key's first position; a later put of that key changes only the
	 * value.
	 */
	private final LinkedHashSet<Object> keys = new LinkedHashSet<Object>();

	/**
	 * One entry per physical line of the last load, replaced whole on the next load.
	 */
	private List<LineMeta> lineList = new ArrayList<>();

	/**
	 * keys(), propertyNames() and keySet() all follow this order; keySet hands out the set itself.
	 */
	@Override
	public synchronized Enumeration<Object> keys() {
		return Collections.enumeration(keys);
	}

	@Override
	public Enumeration<?> propertyNames() {
		return Collections.enumeration(keys);
	}

	@Override
	public synchronized Object put(Object key, Object value) {
		// Recording the key here is what lets super.load capture file order.
		keys.add(key);
		return super.put(key, value);
	}

	@Override
	public Set<Object> keySet() {
		return keys;
	}

	@Override
	public Set<String> stringPropertyNames() {
		Set<String> set = new LinkedHashSet<String>();
		for (Object key : this.keys) {
			set.add((String) key);
		}
		return set;
	}

	/**
	 * For each line holding the key, walks up at most three lines, stopping at the first
	 * non-comment, and inserts at the front to keep file order: "# a", "# b", "k=1" give ["# a",
	 * "# b"]. A blank line counts as a comment. Returns null, not an empty list, when none is
	 * found.
	 */
	public List<String> getComments(String key){
		List<String> clist = null;
		for (int i=0;i<this.lineList.size();i++){
			LineMeta lm = this.lineList.get(i);
			if (key.equals(lm.key)){
				for (int m=1;m<=3;m++){
					int c1 = i - m;
					if (c1 < 0)
						break;
					boolean add = false;
					LineMeta lmc1 = this.lineList.get(c1);
					if (lmc1.isComments)
						add = true;
					if (!add)
						break;
					if (clist == null)
						clist = new ArrayList<>();
					clist.add(0, lmc1.linestr);
				}
			}
		}
		return clist;
	}

	@Override
	public synchronized void load(InputStream inStream) throws IOException {
		// Decodes the stream as UTF-8 instead of the ISO-8859-1 Properties uses for streams.
		load(new InputStreamReader(inStream, "UTF-8"));
	}

	@Override
	public synchronized void load(Reader reader) throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buff = new char[1024];
		boolean first = true;
		// Buffers the whole input so it can be parsed twice; only the first character of the first
		// chunk is checked for the U+FEFF byte order mark.
		for (int len=reader.read(buff);len!=-1;len=reader.read(buff)) {
			if (first){
				first = false;
				if (buff[0] == 65279){//utf8 bom文件
					sb.append(buff, 1, len - 1);
				}else
					sb.append(buff, 0, len);
			}else {
				sb.append(buff, 0, len);
			}
		}
		StringReader sr = new StringReader(sb.toString());
		super.load(sr);
		// With no mark set, reset returns to the start, so readComments sees the same text.
		sr.reset();
		readComments(sr);
	}

	//读取包括注释行和属性行
	private void readComments(Reader reader) throws IOException {
		BufferedReader br = new BufferedReader(reader);
		List<LineMeta> tmpLineList = new ArrayList<>();
		String line = br.readLine();
		while (line != null){
			line = line.trim();
			LineMeta lm = new LineMeta();
			lm.linestr = line;
			// A line is a comment when it starts with '#', has '#' as its second character, or has
			// no '=' past its first character, which covers blank lines and "=x". The key is the
			// raw text before the first '='.
			if (line.startsWith("#") || (line.length() > 1 && line.charAt(1) == '#'))
				lm.isComments = true;
			else{
				int i = line.indexOf("=");
				if (i > 0){
					String key = line.substring(0, i).trim();
					if (key.length() > 0)
						lm.key = key;
				}else
					lm.isComments = true;
			}
			tmpLineList.add(lm);
			line = br.readLine();
		}
		this.lineList = tmpLineList;
	}

	private class LineMeta {
		String linestr;
		boolean isComments;
		String key;

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder("LineMeta{");
			sb.append("linestr='").append(linestr).append('\'');
			sb.append(", isComments=").append(isComments);
			sb.append(", key='").append(key).append('\'');
			sb.append('}');
			return sb.toString();
		}
	}

	@Override
	public void store(OutputStream out, String comments) throws IOException {
		store(new OutputStreamWriter(out, "UTF-8"), comments);
	}

	@Override
	public void store(Writer writer, String comments) throws IOException {
		BufferedWriter bw = null;
		if (writer instanceof BufferedWriter){
			bw = (BufferedWriter)writer;
		}else{
			bw = new BufferedWriter(writer);
		}
		// With escUnicode false, characters outside printable ASCII are written as they are, which
		// the UTF-8 writer of the stream overload keeps readable.
		boolean escUnicode = false;
		if (comments != null)
			writeComments(bw, comments);
		bw.write("#" + new Date().toString());
		bw.newLine();
		synchronized (this) {
			Enumeration<?> e = keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				String val = (String) get(key);
				List<String> commentsList = getComments(key);
				if (commentsList != null && commentsList.size() > 0){
					for (String c: commentsList)
						writeComments(bw, c);
				}
				key = saveConvert(key, true, escUnicode);
            	/* No need to escape embedded and trailing spaces for value, hence
            	 * pass false to flag.
            	 */
				val = saveConvert(val, false, escUnicode);
				bw.write(key + "=" + val);
				bw.newLine();
			}
		}
		// Flushes but does not close the writer, which stays with the caller.
		bw.flush();
	}

	/**
	 * Converts unicodes to encoded &#92;uxxxx and escapes
	 * special characters with a preceding slash
	 *
	 * @param   theString the participating string
	 * @param   escapeSpace true if you want to escape spaces, otherwise false
	 * @param   escapeUnicode true if need to convert unicode string, otherwise false
	 * @return  the string containing escaped/converted characters
	 * specified above
	 */
	private String saveConvert(String theString,
						   boolean escapeSpace,
						   boolean escapeUnicode) {
		// Escapes as Properties.store does, without reflective access to its private saveConvert,
		// which newer runtimes refuse. A leading space is always escaped.
		StringBuilder sb = new StringBuilder();
		// For example, "a b=c" becomes "a\ b\=c" as a key and "a b\=c" as a value.
		for (int x = 0; x < theString.length(); x++) {
			char c = theString.charAt(x);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case ' ': sb.append(x == 0 || escapeSpace ? "\\ " : " "); break;
			case '\t': sb.append("\\t"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\f': sb.append("\\f"); break;
			case '=': case ':': case '#': case '!': sb.append('\\').append(c); break;
			default:
				if ((c < 0x20 || c > 0x7e) && escapeUnicode) {
					sb.append(String.format("\\u%04X", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

	private void writeComments(BufferedWriter bw, String comments) throws IOException{
		// Adds '#' only when missing, so comment lines read back from lineList are not doubled,
		// while "k notes" becomes "#k notes".
		if (!comments.startsWith("#"))
			bw.append("#");
		bw.append(comments);
		bw.newLine();
	}


}
