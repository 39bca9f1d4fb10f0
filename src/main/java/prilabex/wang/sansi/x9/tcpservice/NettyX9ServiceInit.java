/*
 * Runs a Netty TCP server for X9 controllers on the given port, and run blocks its calling thread
 * until the server channel closes. One boss thread accepts connections and the worker group does
 * their I/O. Each accepted connection gets its own NettyX9Service instance in its pipeline, so
 * handler state is not shared between connections.
 */
package prilabex.wang.sansi.x9.tcpservice;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

/**
 * X9 TCP 服务端：监听端口，每个连接使用独立的 NettyX9Service 处理
 */
public class NettyX9ServiceInit implements Runnable {

	private int port;

	public NettyX9ServiceInit(int port) {
		this.port = port;
	}

	@Override
	public void run() {
		EventLoopGroup bossGroup = new NioEventLoopGroup(1);
		EventLoopGroup workerGroup = new NioEventLoopGroup();
		try {
			ServerBootstrap bootstrap = new ServerBootstrap();
			bootstrap.group(bossGroup, workerGroup)
				.channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) {
						ch.pipeline().addLast(new NettyX9Service());
					}
				});
			// sync waits until the bind finishes and rethrows a bind failure. That failure is not
			// an InterruptedException, so it leaves run, while the finally block still shuts both
			// groups down.
			ChannelFuture future = bootstrap.bind(port).sync();
			// Blocks here for the server's whole lifetime. An interrupt while waiting is printed,
			// and run returns after the shutdown.
			future.channel().closeFuture().sync();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			workerGroup.shutdownGracefully();
			bossGroup.shutdownGracefully();
		}
	}
}
