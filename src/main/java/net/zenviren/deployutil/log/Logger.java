/*
 * Formats timestamped, levelled messages, appends them to debug.log and info.log in a relative
 * logs directory, and echoes each to standard output. The constructor opens one appending writer
 * per file. Every level reaches the debug log, while info and error also reach the info log. After
 * closeLog drops the writers, logging falls back to appending to the stored paths directly.
 */
package net.zenviren.deployutil.log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class Logger {

	public static String LineSeparator = "\n";
	
	private Path runlog;
	private Path debuglog;
	private Path infolog;
	private BufferedWriter writeRunLog = null;
	private BufferedWriter writeDebugLog = null;
	private BufferedWriter writeInfoLog = null;
	private DateTimeFormatter dateTimeFormatter = null;

	static{
		// Replaces the "\n" default with the platform separator, which infoList joins lines with.
		LineSeparator = System.getProperty("line.separator");
	}

	/**
	 * Each missing file must be created first, because a writer opened with APPEND but without
	 * CREATE fails on a missing file. An IOException becomes a RuntimeException, which fails
	 * LoggerFactory's class initialization.
	 */
	Logger(){
		try {
			Path logPath = Paths.get("logs");
			if (!Files.exists(logPath)){
				Files.createDirectories(logPath);
			}
			debuglog = logPath.resolve("debug.log");
			if (!Files.exists(debuglog)){
				Files.createFile(debuglog);
			}
			writeDebugLog = Files.newBufferedWriter(debuglog, Charset.forName("UTF-8"), StandardOpenOption.APPEND);


			infolog = logPath.resolve("info.log");
			if (!Files.exists(infolog)){
				Files.createFile(infolog);
			}
			writeInfoLog = Files.newBufferedWriter(infolog, Charset.forName("UTF-8"), StandardOpenOption.APPEND);
		} catch (IOException e) {
			throw new RuntimeException("打开run.log文件出错！", e);
		}
		dateTimeFormatter = DateTimeFormatter.ofPattern ( "yyyy-MM-dd HH:mm:ss" ) ;
	}

	/**
	 * Each writer is closed in its own try, so one failure does not leave the others open; nulling
	 * them sends later log calls to Files.write.
	 */
	public void closeLog(){
		try {
			if (writeRunLog != null){
				writeRunLog.flush();
				writeRunLog.close();
				writeRunLog = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if (writeDebugLog != null){
				writeDebugLog.flush();
				writeDebugLog.close();
				writeDebugLog = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if (writeInfoLog != null){
				writeInfoLog.flush();
				writeInfoLog.close();
				writeInfoLog = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void debug(String s){
		log(s, "debug");
	}

	public void info(String s){
		log(s, "info");
	}

	/**
	 * Passes println=false because System.out.println adds the line end; the message reaches no
	 * log file.
	 */
	public void print(String s){
		String msg = toLogMsg(s, null, "info", false);
		System.out.println(msg);
	}

	public void error(String s, Throwable e){
		log(s, e, "error");
	}

	public void error(String s){
		log(s, "error");
	}
	
	private String toLogMsg(String s, Throwable e, String level){
		return toLogMsg(s, e, level, true);
	}

	/**
	 * Builds "timestamp LEVEL message": level "info" and text "done" give the timestamp, " INFO
	 * done" and a line end, with any stack trace on the lines after.
	 */
	private String toLogMsg(String s, Throwable e, String level, boolean println){
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		pw.append(dateTimeFormatter.format(LocalDateTime.now()));
		pw.append(" ");
		pw.append(level.toUpperCase());
		pw.append(" ");
		pw.append(s);
		if (println)
			pw.println();
		if (e != null)
			e.printStackTrace(pw);
		return sw.toString();
	}
	
	private void log(String s, String level){
		log(s, null, level);
	}

	private void log(String s, Throwable e, String level){
		String msg = toLogMsg(s, e, level);
		try {
			// Flushing after each write keeps the files current even if closeLog never runs; write
			// errors are only printed, and the console echo still happens.
			if (writeDebugLog != null){
				writeDebugLog.write(msg);
				writeDebugLog.flush();
			}else if(debuglog != null){
				Files.write(debuglog, msg.getBytes("UTF-8"), StandardOpenOption.APPEND);
			}
			if ("info".equalsIgnoreCase(level) || "error".equalsIgnoreCase(level)){
				if (writeRunLog != null){
					writeRunLog.write(msg);
					writeRunLog.flush();
				}else 	if (runlog != null){
					Files.write(runlog, msg.getBytes("UTF-8"), StandardOpenOption.APPEND);
				}
				if (writeInfoLog != null){
					writeInfoLog.write(msg);
					writeInfoLog.flush();
				}else 	if (infolog != null){
					Files.write(infolog, msg.getBytes("UTF-8"), StandardOpenOption.APPEND);
				}
			}

		} catch (Exception e1) {
			e1.printStackTrace();
		}
		System.out.print(msg);
	}

	/**
	 * The trailing "" adds a separator after the last line: "Files:" with ["a","b"] gives lines
	 * "Files:", "a", "b", then an empty line once toLogMsg adds its own. A null msg is dropped.
	 */
	public void infoList(String msg, List<String> lineList){
		List<String> printList = new ArrayList<>();
		if (msg != null)
			printList.add(msg);
		printList.addAll(lineList);
		printList.add("");
		info(printList.stream().collect(Collectors.joining(LineSeparator)));
	}

}
