// 替身：推送服务器（不在本项目中），供示例与手工试用。
// 运行：java stubs/pushserver/PushServer.java 端口
// 打印客户端发来的每条消息（C0|…、C1|…、C2|…、ERROR|…），
// 把标准输入的每一行（不带换行）作为一条消息发给当前连接的客户端；S1为心跳，客户端回复C1|设备ID。
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class PushServer {
	private static volatile Socket client;

	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
		System.out.println("listening on " + server.getLocalPort());
		Thread input = new Thread(PushServer::sendTypedLines);
		input.setDaemon(true);
		input.start();
		while (true) {
			try (Socket socket = server.accept()) {
				client = socket;
				System.out.println("client " + socket.getRemoteSocketAddress());
				InputStream in = socket.getInputStream();
				byte[] buffer = new byte[1024];
				int count;
				while ((count = in.read(buffer)) > 0) {
					System.out.println("< " + new String(buffer, 0, count, StandardCharsets.UTF_8));
				}
			} catch (IOException e) {
				System.out.println(e);
			}
			System.out.println("client closed");
		}
	}

	// 标准输入的每一行发给客户端
	private static void sendTypedLines() {
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				Socket socket = client;
				if (socket == null || socket.isClosed()) {
					System.out.println("no client");
					continue;
				}
				OutputStream out = socket.getOutputStream();
				out.write(line.getBytes(StandardCharsets.UTF_8));
				out.flush();
				System.out.println("> " + line);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
