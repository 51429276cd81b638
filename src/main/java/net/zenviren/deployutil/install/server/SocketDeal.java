/*
 * Frames text messages as "[[[type|||p1,p2]]]" in UTF-8 over a socket. The constructor starts a
 * receive thread that buffers input, cuts out complete frames and passes each type and body to
 * onReceiveMsg. sendMsg writes frames under the object lock. stop is reached on a send failure, a
 * read failure or end of stream; it closes the socket and calls onStopped.
 */
package net.zenviren.deployutil.install.server;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.Socket;
import java.net.SocketException;

import net.zenviren.deployutil.log.Logger;
import net.zenviren.deployutil.log.LoggerFactory;

/**
 * 连接管理端
 */
public abstract class SocketDeal {

	private static final Logger log = LoggerFactory.getLogger(SocketDeal.class);

	private String logName;
	private Socket sock;
	/**
	 * volatile so the receive thread sees a stop() made from another thread.
	 */
	private volatile boolean stopped;
	private Thread recvThread;

	SocketDeal(String logName, Socket sock) {
		this.logName = logName;
		this.sock = sock;
		// The receive thread starts inside the constructor, so frames may reach onReceiveMsg
		// before the caller gets the new object back.
		read();
	}

	/**
	 * 接收返回消息
	 */
	void read() {
		// TCP层次的保活心跳机制
		try {
			sock.setKeepAlive(true);
		} catch (SocketException e) {
			log.error("sock.setKeepAlive出错！", e);
		}

		recvThread = new Thread(new Runnable() {
			@Override
			public void run() {

				Reader reader;
				StringBuffer sb = new StringBuffer();
				while (!stopped) {
					try {
						// 按流解码，被拆到两次读取中的多字节字符也能正确拼接
						reader = new InputStreamReader(sock.getInputStream(), "UTF-8");
						char[] buff = new char[2048];
						int i = 0;
						for (i = reader.read(buff); i != -1; i = reader.read(buff)) {
							sb.append(buff, 0, i);
							int lp = 0;
							// At most 100 frames are handled per chunk read; any remainder waits
							// in sb until the next read.
							while (lp<100 && sb.length() != 0) {
								// Example: sb "[[[echo|||x]]][[" gives m=0 and n=11, then msg
								// "echo|||x", type "echo" and body "x". The leftover "[[" then
								// takes the keep branch below.
								int m = sb.indexOf("[[[");
								int n = sb.indexOf("]]]");
								if (m != -1) {
									if (n == -1) {
										break;
									}
									String msg = sb.substring(m + 3, n);
									sb.delete(0, n + 3);
									try {
										String msgType="";
										// A frame without "|||" is delivered with an empty type
										// and the whole body.
										int k = msg.indexOf("|||");
										if(k!=-1) {
											msgType= msg.substring(0,k);
											msg = msg.substring(k+3);
										}
										SocketDeal.this.onReceiveMsg(msgType,msg);
									} catch (Exception e) {
										log.error("onReceiveMsg出错！msg=" + msg, e);
									}
								} else if (n == -1) {
									// 末尾的"["或"[["可能是下一条消息开始标志的前半部分，保留下来等待后续数据
									int keep = 0;
									while (keep < 2 && keep < sb.length() && sb.charAt(sb.length() - 1 - keep) == '[') {
										keep++;
									}
									// The error is logged only when data other than the kept '['
									// characters is discarded.
									if (keep < sb.length()) {
										log.error("m=-1 && n=-1，清空StringBuffer！sb=" + sb.toString());
									}
									sb.delete(0, sb.length() - keep);
									break;
								} else {
									// Text before a stray end marker is dropped up to and
									// including that marker.
									log.error("m=-1 && n!=-1，删除结束标志之前的数据！delsb=" + sb.substring(0, n + 3));
									sb.delete(0, n + 3);
								}
								lp++;
							}
						}
						// 对端已关闭连接
						break;
					} catch (Exception e) {
						log.error("recvThread异常！", e);
						break;
					}
				}
				
				// stop()已被调用过时不再重复调用，避免onStopped触发两次
				if (!stopped) {
					SocketDeal.this.stop();
				}
			}
		});
		recvThread.start();
		log.info("recvThread启动成功！logName="+logName);
	}

	public void stop() {
		log.info("开始停止recvThread！logName="+logName);
		this.stopped = true;
		try {
			recvThread.interrupt();
			// interrupt不能打断阻塞中的socket读取，需关闭socket
			sock.close();
		} catch (Exception e) {
			log.error("",e);
		}
		// onStopped runs on the calling thread, which is the receive thread when the peer closes
		// the connection.
		onStopped(this);
	}

	public abstract void onReceiveMsg(String msgType, String msg);
	public abstract void onStopped(SocketDeal socket);
	
	public String sendMsg(String msgType, String ... params) {
		// Locking on this stops frames written by the heartbeat thread and the receive thread from
		// interleaving.
		synchronized (this) {
			try {
				StringBuilder msgsb = new StringBuilder();
				for(String p:params) {
					if(msgsb.length()>0) {
						msgsb.append(",");
					}
					msgsb.append(p);
				}
				OutputStream outputStream = sock.getOutputStream();
				String msg = "[[["+msgType+"|||"+msgsb.toString()+"]]]";
				outputStream.write(msg.getBytes("UTF-8"));
				outputStream.flush();
				return msg;
			} catch (Exception e) {
				// A failed send stops the link, and the method returns null instead of throwing.
				log.error("sendMsg出错！停止socket！", e);
				stop();
			}
			return null;
		}
	}

}
