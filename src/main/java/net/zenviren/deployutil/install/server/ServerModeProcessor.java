/*
 * Keeps a long-lived socket link to the deploy server. A single-thread scheduler calls
 * sendHeartbeat every 30 seconds; it connects and logs in through a SocketDeal if there is no
 * link, then sends an echo carrying deployId. The SocketDeal receive thread hands incoming frames
 * to processMsg, which can exit the process or run an updateModule child process whose output is
 * relayed back. When the link stops, onStopped clears socketDeal so the next heartbeat reconnects,
 * while a failed connect ends the JVM.
 */
package net.zenviren.deployutil.install.server;

import java.io.File;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.zenviren.deployutil.install.HttpDeployConfig;
import net.zenviren.deployutil.install.task.AbstractTask;
import net.zenviren.deployutil.log.Logger;
import net.zenviren.deployutil.log.LoggerFactory;
import net.zenviren.deployutil.util.Md5Util;
import net.zenviren.deployutil.util.RunCmdUtil;
import net.zenviren.deployutil.util.StringUtil;

public class ServerModeProcessor extends AbstractTask {

	private static final Logger log = LoggerFactory.getLogger(ServerModeProcessor.class);
	private ScheduledExecutorService ses;
	private SocketDeal socketDeal;
	private String deployId;

	@Override
	public void execute() throws Exception {
		startServerMode();
	}

	public void startServerMode() {
		// The null check stops repeated execute calls from starting a second scheduler.
		if (ses == null) {
			ses = Executors.newScheduledThreadPool(1);
			// The first run starts at once and each later run starts 30 seconds after the previous
			// one ends. Exceptions are caught inside run because one that escaped would cancel all
			// later runs of the schedule.
			ses.scheduleWithFixedDelay(new Runnable() {
				@Override
				public void run() {
					try {
						sendHeartbeat();
					} catch (Exception e) {
						log.error("scheduleAtFixedRate出错！", e);
					}
				}
			}, 0, 30, TimeUnit.SECONDS);
		}
	}

	private void sendHeartbeat() {
		connect();
		try {
			socketDeal.sendMsg("echo", deployId);
		} catch (Exception e) {
			log.error("sendHeartbeat()出错！", e);
		}
	}

	/**
	 * synchronized so only one connection is built at a time; it returns at once while a link
	 * exists.
	 */
	private synchronized void connect() {
		if (socketDeal != null) {
			return;
		}
		String deployUrl = installExecuter.getDeployUrl();
		try {
			int schemeIndex = deployUrl.indexOf("//");
			int colonIndex = deployUrl.indexOf(":", schemeIndex);
			int slashIndex = deployUrl.indexOf("/", colonIndex);
			String ip = deployUrl.substring(schemeIndex + 2, colonIndex);
			String portstr = deployUrl.substring(colonIndex + 1, slashIndex);
			int port = 0;
			try {
				port = Integer.parseInt(portstr) - 1;// socket端口为http端口减一
			} catch (NumberFormatException e) {
				throw new Exception("服务端的ip和端口解析出错！" + ip + ":" + portstr, e);
			}
			// groupName is taken from the path after the port and is sent with the login.
			String groupName = StringUtil.getSplitNotEmpty(deployUrl.substring(slashIndex), "/",1);
			log.info("socket服务端的ip和端口为：" + ip + ":" + port);
			Socket client = new Socket(ip, port);
			socketDeal = new SocketDeal("ServerModeProcessor", client) {
				@Override
				public void onReceiveMsg(String msgType, String msg) {
					processMsg(msgType, msg);
				}
				@Override
				public void onStopped(SocketDeal socket) {
					// Clearing the field lets the next heartbeat's connect open a fresh link.
					socketDeal = null;
				}
			};
			sendLogin(groupName);
		} catch (Exception e) {
			log.error("建立连接出错！deployUrl=" + deployUrl, e);
			socketDeal = null;
			// Any failure here, including a login error, ends the JVM rather than retrying.
			doExit("socket连接失败！");
		}
	}

	/**
	 * The signature is md5(name + time + password); for example, name "u", time "1000" and
	 * password "p" hash the string "u1000p".
	 */
	private static String calcSignMd5(String time, String[] nameAndPassword) throws Exception {
		String loginName = nameAndPassword[0];
		String loginPwd = nameAndPassword[1];
		return Md5Util.md5(loginName + time + loginPwd);
	}

	private void sendLogin(String groupName) throws Exception {
		String[] nameAndPassword = HttpDeployConfig.getNameAndPassword(installExecuter.getDeployUrl());
		deployId = installConfig.getInstallConfig("deployId");
		if (deployId == null) {
			throw new Exception("deployId尚未配置，无法使用serverMode！");
		}
		// The server sees the id as "<loginName>@<deployId>", and every heartbeat echo sends this
		// same value.
		deployId = nameAndPassword[0] + "@" + deployId;
		String time = String.valueOf(System.currentTimeMillis());
		String sign = calcSignMd5(time, nameAndPassword);
		// sendMsg joins the fields with commas, so the frame body is
		// name,time,sign,deployId,groupName under type login.
		String sendmsg = socketDeal.sendMsg("login", nameAndPassword[0], time, sign, deployId, groupName);
		log.info("发送登录消息! sendMsg=" + sendmsg);
	}

	private void doExit(String msg) {
		try {
			log.error("执行exit指令！msg=" + msg);
			// A short pause so the log line can be written before System.exit.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.exit(0);
	}
	
	private void processMsg(String msgType, String msg) {
		// Message types other than exit and updateModule are ignored.
		if (msgType.equals("exit")) {
			doExit(msg);
		} else if (msgType.equals("updateModule")) {
			/*
			 * 格式：redirectSocketId#versionMsg
			 *   例如：T10020#dev.v2.0.61
			 * */
			String[] sarr = msg.split("#");
			// A msg without "#" leaves sarr with one element, so sarr[1] throws, and SocketDeal's
			// receive loop logs that exception.
			String redirectSocketId = sarr[0];
			String versionMsg = sarr[1];
			execUpdateModule(redirectSocketId, versionMsg);
		}
	}

	private void execUpdateModule(String redirectSocketId, String versionMsg) {
		// For versionMsg "dev.v2.0.61", the command ends with "deployutil.jar <installFileName>
		// --task=updateModule dev.v2.0.61" and runs in the current working directory.
		List<String> cmd = new ArrayList<>(Arrays.asList("java", "-Xmx64m", "-DfixedReadInput=all", "-jar", "deployutil.jar",
				getInstallFileName(), "--task=updateModule"));
		// versionMsg按空白拆成参数传给子进程；以--开头的会被当作参数项，不予执行
		for (StringTokenizer st = new StringTokenizer(versionMsg); st.hasMoreTokens();) {
			String param = st.nextToken();
			if (param.startsWith("--")) {
				throw new IllegalArgumentException("版本信息不能含有以--开头的参数！versionMsg=" + versionMsg);
			}
			cmd.add(param);
		}
		File dir = Paths.get("").toAbsolutePath().toFile();
		// Each string the callback receives is sent back as redirectPrint
		// "<redirectSocketId>#<text>", so the server can route it to the requester. finishDeploy
		// is sent after exec returns.
		RunCmdUtil.exec(cmd, dir, true, printstr -> {
			try {
				socketDeal.sendMsg("redirectPrint", redirectSocketId + "#" + printstr);
			} catch (Exception e) {
				log.error("redirectPrint出错！", e);
			}
		}, null);

		// 处理完成后，通知服务端
		socketDeal.sendMsg("finishDeploy", redirectSocketId);
	}

}
