/*
 * Runs an external command and collects its merged stdout and stderr as text. The shorter exec
 * overloads fill in defaults and end in the list form. That form reads output one character at a
 * time, hands each finished line to the log and an optional consumer, then waits for the process.
 * Errors are logged rather than thrown, so a caller receives whatever output was read before the
 * failure.
 */
package net.zenviren.deployutil.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import net.zenviren.deployutil.log.Logger;
import net.zenviren.deployutil.log.LoggerFactory;

public class RunCmdUtil {

	private static final Logger log = LoggerFactory.getLogger(RunCmdUtil.class);

	public static String exec(String cmd) {
		return exec(cmd, null, true);
	}

	public static String exec(String cmd, File dir, boolean printLog) {
		return exec(cmd, dir, printLog, null);
	}

	public static String exec(String cmd, File dir, boolean printLog, Consumer<String> lineConsumer) {
		return exec(cmd, dir, printLog, lineConsumer, null);
	}

	/**
	 * 按空白分割命令执行
	 */
	public static String exec(String cmd, File dir, boolean printLog, Consumer<String> lineConsumer, Consumer<Process> processConsumer) {
		// Arguments that contain spaces need the list overload, since here ' a  b ' becomes [a,
		// b].
		return exec(Arrays.asList(cmd.trim().split("\\s+")), dir, printLog, lineConsumer, processConsumer);
	}

	/**
	 * 按参数列表执行命令，错误输出并入标准输出；每行（带换行符）交给lineConsumer，
	 * processConsumer在单独的线程中拿到进程（如定时结束tail -f）；等待进程结束，返回全部输出
	 */
	public static String exec(List<String> cmd, File dir, boolean printLog, Consumer<String> lineConsumer, Consumer<Process> processConsumer) {
		StringBuilder all = new StringBuilder();
		try {
			if (printLog) {
				log.info("执行命令：" + String.join(" ", cmd));
			}
			ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
			if (dir != null) {
				pb.directory(dir);
			}
			Process p = pb.start();
			if (processConsumer != null) {
				// The consumer runs on its own thread so it can act on the process, for instance
				// destroy it, while this thread is still blocked reading output.
				new Thread(() -> processConsumer.accept(p)).start();
			}
			// InputStreamReader without a charset decodes with the platform default.
			BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
			StringBuilder line = new StringBuilder();
			int c;
			// Reading one character at a time lets a last line without '\n' still be delivered
			// when the stream ends (c == -1).
			do {
				c = r.read();
				if (c != -1) {
					line.append((char) c);
				}
				// Each line is passed on with its newline, while the logged copy is trimmed. An
				// empty buffer at end of stream emits nothing.
				if ((c == '\n' || c == -1) && line.length() > 0) {
					all.append(line);
					if (printLog) {
						log.info(line.toString().trim());
					}
					if (lineConsumer != null) {
						lineConsumer.accept(line.toString());
					}
					line.setLength(0);
				}
			} while (c != -1);
			p.waitFor();
		} catch (Exception e) {
			log.error("执行命令出错！cmd=" + cmd, e);
		}
		return all.toString();
	}

}
