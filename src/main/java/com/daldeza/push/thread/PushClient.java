/*
 * Keeps a TCP connection to the push server on its own thread and answers the server's messages.
 * run loops on register, which opens a selector and channel, connects, sends the "C0" device-info
 * handshake and enters process. Any failure closes both and waits five seconds, after which run
 * reconnects. process waits for data, sends an "ERROR" notice after long idleness, acknowledges
 * each message with "C1" or "C2", and passes other text to PushService.callback.
 */
package com.daldeza.push.thread;

import android.util.Log;

import com.daldeza.push.plugin.PushService;
import com.daldeza.push.service.IPushService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Set;

public class PushClient implements Runnable {
	// 选择器
	private Selector selector;
	// 主机名，可由系统属性push.host设置
	private String host = System.getProperty("push.host", "push.example");
	// 端口号，可由系统属性push.port设置
	private int port = Integer.getInteger("push.port", 8088);
	// socket通道
	private SocketChannel socketChannel;
	// 初始化TAG
	private String TAG = "PushClient";
	// 字节数组容量
	private ByteBuffer temp = ByteBuffer.allocate(1024);
	// 设置是否一直监听
	private boolean isListen = true;
	// 声明重置接口
	private static IPushService iPushService;
	// 空闲次数
	private static int idleCounter = 0;

	/**
	 * 开启新线程
	 * 
	 * @param pushService
	 */
	public static void start(IPushService pushService) {
		iPushService = pushService;
		PushClient pushClient = new PushClient();
		Thread thread = new Thread(pushClient);
		thread.start();
	}

	/**
	 * 注册connect
	 */
	public void register() {
		Log.i(TAG, "注册对象");
		try {
			// 打开选择器
			selector = Selector.open();
			// 打开通道
			socketChannel = SocketChannel.open();
			Log.i(TAG, "host=" + host + ";port=" + port);
			// The channel is still blocking here, so connect returns only once connected or
			// throws. It must be switched to non-blocking before register, because a Selector
			// requires that.
			boolean isConnected = socketChannel
					.connect(new InetSocketAddress(host, port));
			Log.i(TAG, "isConnected:" + isConnected);
			socketChannel.configureBlocking(false);
			SelectionKey key = socketChannel.register(selector,
					SelectionKey.OP_READ);
			Log.i(TAG, "获取Key的值");
			if (isConnected) {
				sendFirstMsg();
			} else {
				Log.i(TAG, "还在尝试连接");
				key.interestOps(SelectionKey.OP_CONNECT);
			}
			process();
		} catch (Exception e) {
			Log.i(TAG, "连接失败，服务器未启动,5秒后启动");
			e.printStackTrace();
			// The five-second pause happens before returning to run, which limits reconnect
			// attempts to one per five seconds plus connect time.
			try {
				socketChannel.close();
				selector.close();
				Thread.sleep(5000);
				// 返回run()后重连
			} catch (Exception e1) {
				e1.printStackTrace();
				Log.i(TAG, "调用失败");
			}
		}
	}

	/**
	 * 连接完成后发第一条消息
	 * 
	 * @throws IOException
	 */
	public void sendFirstMsg() throws IOException {
		// Runs right after connecting and relies on openNoticationPush having already filled the
		// device info.
		String firstMsg = PushService.getDeviceInfo("C0");
		Log.i(TAG, "发送的握手消息:" + firstMsg);
		socketChannel.write(ByteBuffer.wrap(firstMsg.getBytes("UTF-8")));
	}

	/**
	 * 异步监听，读写出错时抛出，由register()关闭通道后重连
	 */
	public void process() throws IOException {
		while (isListen) {
			Log.i(TAG, "进程的ID为:" + Thread.currentThread().getId());
			try {
				// 等待事件，最多1秒
				int n = selector.select(1000);
				// Each idle round takes about two seconds (a one-second select plus a one-second
				// sleep). From the 11th consecutive idle round on, "ERROR|<device id>" is written
				// every round until data arrives.
				if (n == 0) {
					idleCounter++;
					Thread.sleep(1000);
					if (idleCounter > 10) {// 空闲超过10次后向服务器发送ERROR消息
						try {
							String msg = PushService.getDeviceId("ERROR");
							Log.i(TAG, "发送失败:" + msg);
							socketChannel.write(ByteBuffer.wrap(msg
									.getBytes("UTF-8")));
						} catch (ClosedChannelException cce) {
							cce.printStackTrace();
							Log.i(TAG, "出现异常关闭相关通道");
							socketChannel.close();
							selector.close();
							Log.i(TAG, "关闭当前的socketChannel");
							return;
						}
					}
					continue;
				}
				// 如果有接收到数据
				idleCounter = 0;
				// 用于获取发生事件的channel的集合
				Set<SelectionKey> selectionkeys = selector.selectedKeys();
				Iterator<SelectionKey> iterator = selectionkeys.iterator();
				while (iterator.hasNext()) {
					// Removing each key stops it from being seen again after the next select.
					SelectionKey selectionKey = iterator.next();
					// 从集合中删除当前的key
					iterator.remove();
					// 如果是等待连接状态
					if (selectionKey.isConnectable()) {
						final SocketChannel sc = (SocketChannel) selectionKey
								.channel();
						if (sc.isConnectionPending()) {
							Log.i(TAG, "已经建立与远程服务器的连接");
							sc.finishConnect();

						}
						sendFirstMsg();
					}
					// 如果获取到的状态是可读
					if (selectionKey.isReadable()) {
						final SocketChannel sc = (SocketChannel) selectionKey
								.channel();
						// 设置字节数组容量
						temp = ByteBuffer.allocate(1024);
						// A negative count means the server closed its side. Closing the channel
						// cancels its key, so later selects return 0, and the idle path eventually
						// hits the closed channel and reconnects.
						int count = sc.read(temp);
						if (count < 0) {
							Log.i(TAG, "读取数据为空");
							sc.close();
							continue;
						}
						// Each read of up to 1024 bytes is treated as one whole message.
						temp.flip();
						String receiveText = Charset
								.forName("UTF-8").decode(temp)
								.toString();
						Thread.sleep(3000);
						String msg = PushService.getDeviceId("C1");
						// E.g. "S1" gets "C1|<device id>" back, while any other text goes to the
						// page and gets "C2|<device id>"; each reply follows a three-second pause.
						if (receiveText.equals("S1")) {// 收到S1时只回复C1
						} else {// 其他消息回调给页面并回复C2
							PushService.callback(receiveText);
							msg = PushService.getDeviceId("C2");
						}
						sc.write(ByteBuffer.wrap(msg.getBytes("UTF-8")));
						temp.clear();
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void run() {
		Log.i(TAG, "run方法");
		// 连接失败或断开后重新注册
		while (isListen) {
			register();
		}
	}
}
