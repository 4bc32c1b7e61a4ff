package com.galnelor.air.connect.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galnelor.air.connect.filter.ServiceError;
import com.galnelor.air.connect.service.Service;
import com.galnelor.air.connect.service.ServiceMethod;
import com.galnelor.air.connect.service.ServiceRegistry;
import com.galnelor.air.video.common.registry.Registry;
import com.galnelor.air.video.common.server.ServerManager;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Calls test services through Client against the server's own Jetty setup (ServerManager).
 */
public class ClientTest
{
	/**
	 * Registered under the same service name as TestService240 so that version selection can be
	 * observed through the returned number.
	 */
	@Service(name = "testService", version = 200)
	public static class TestService200
	{
		@ServiceMethod
		public int version()
		{
			return 200;
		}
	}
	
	@Service(name = "testService", version = 240)
	public static class TestService240
	{
		@ServiceMethod
		public int version()
		{
			return 240;
		}
		
		@ServiceMethod
		public String describe(List<String> ids, float scale, boolean flag, String none)
		{
			ids.remove(0);
			return ids + " " + scale + " " + flag + " " + none;
		}
		
		@ServiceMethod
		public void fail()
		{
			throw new ServiceError("Item not found.");
		}
	}
	
	private static ServerManager serverManager;
	private static String url;
	
	@BeforeClass
	public static void startServer() throws Exception
	{
		Registry.set(new Registry(Registry.System.LINUX,
			Files.createTempDirectory("framework").toString()));
		ServiceRegistry.getInstance().registerService(new TestService200());
		ServiceRegistry.getInstance().registerService(new TestService240());
		serverManager = Registry.get().getServerManager();
		serverManager.start();
		assertTrue(serverManager.isRunning());
		url = "http://127.0.0.1:" + serverManager.getPort() + "/service";
	}
	
	@AfterClass
	public static void stopServer()
	{
		serverManager.stop();
	}
	
	private static Client client(int version)
	{
		return new Client().setRequestURL(url).setClientVersion(version);
	}
	
	/**
	 * Returns the ClientException thrown by a call that passes no arguments; fail throws, so the
	 * trailing return is only there to satisfy the compiler.
	 */
	private static ClientException error(int version, String service, String method)
	{
		try
		{
			client(version).invoke(service, method);
		}
		catch (ClientException e)
		{
			return e;
		}
		fail("no error for " + service + "." + method);
		return null;
	}
	
	@Test
	public void choosesHighestVersionAtOrBelowClient() throws Exception
	{
		// With versions 200 and 240 registered, a 221 client gets 200 because 240 is above it, and
		// a 246 client gets 240.
		assertEquals(200, client(221).invoke("testService", "version"));
		assertEquals(240, client(246).invoke("testService", "version"));
	}
	
	@Test
	public void convertsArguments() throws Exception
	{
		// The ints 2 and 1 arrive as float 2.0 and boolean true, and null stays null. The client
		// sends a fixed-size Arrays.asList, yet describe's remove(0) succeeds and leaves "[b]", so
		// the server hands the method a list it can change.
		assertEquals("[b] 2.0 true null",
			client(240).invoke("testService", "describe", Arrays.asList("a", "b"), 2, 1, null));
	}
	
	@Test
	public void mapsErrors()
	{
		// Version 100 is below every registered version, which gives ClientTooOld. An unknown
		// service or method gives ServerTooOld, and a ServiceError thrown inside the method comes
		// back as OtherErrorException carrying its message.
		assertTrue(error(100, "testService", "version") instanceof ClientException.ClientTooOldException);
		assertTrue(error(240, "noService", "version") instanceof ClientException.ServerTooOldException);
		assertTrue(error(240, "testService", "noMethod") instanceof ClientException.ServerTooOldException);
		ClientException e = error(240, "testService", "fail");
		assertTrue(e instanceof ClientException.OtherErrorException);
		assertEquals("Item not found.", e.getMessage());
	}
	
	@Test
	public void initServesTheServiceOnTheDefaultPort() throws Exception
	{
		ServerManager manager = new ServerManager();
		// A port is found by binding to port 0, and the socket is closed before init, so the
		// default port is free when the new manager starts.
		try (ServerSocket s = new ServerSocket(0))
		{
			manager.setDefaultPort(s.getLocalPort());
		}
		manager.init();
		manager.start();
		try
		{
			// The new manager answers with 240, so it serves the services registered in
			// startServer.
			assertEquals(240, new Client().setRequestURL("http://127.0.0.1:" + manager.getPort() + "/service")
				.setClientVersion(240).invoke("testService", "version"));
		}
		finally
		{
			manager.stop();
		}
	}
	
	@Test
	public void checksPassword() throws Exception
	{
		// Once a digest is set, a request without one fails with InvalidPasswordException, and a
		// request sending the same string is accepted.
		Registry.get().getPasswordManager().setPasswordDigest("digest");
		try
		{
			assertTrue(error(240, "testService", "version") instanceof ClientException.InvalidPasswordException);
			assertEquals(240, client(240).setPasswordDigest("digest").invoke("testService", "version"));
		}
		finally
		{
			Registry.get().getPasswordManager().setPasswordDigest(null);
		}
	}
}
