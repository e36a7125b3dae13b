package ru.vallera.httpclient;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Client of a TransportServlet: find() gives a proxy of a bean bound in the servlet's server under
 * a JNDI name; each call of the proxy is one HTTP POST to the servlet.
 */
public class HttpClient {

	private String url;

	public HttpClient() {
	}

	/**
	 * The URL of the servlet, e.g. http://127.0.0.1:8080/operday/transport
	 */
	public HttpClient setUrl(String url) {
		this.url = url;
		// Returns this so setUrl can be chained with find.
		return this;
	}

	/**
	 * Nothing is sent here: a name that is not bound shows up at the first call, which throws
	 * the server's NamingException wrapped in an UndeclaredThrowableException.
	 */
	public <T> T find(Class<T> iface, String jndiName) {
		// The URL is taken now; a later setUrl does not change proxies already made.
		return iface.cast(Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface },
				new RemoteCall(url, jndiName)));
	}

	private static class RemoteCall implements InvocationHandler {

		private final String url;
		private final String jndiName;

		RemoteCall(String url, String jndiName) {
			this.url = url;
			this.jndiName = jndiName;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// equals, hashCode and toString are answered locally and never go over HTTP.
			if (method.getDeclaringClass() == Object.class) {
				return invokeLocally(proxy, method, args);
			}
			Object reply;
			try {
				reply = post(method, args);
			} catch (IOException | ClassNotFoundException e) {
				// A transport failure takes the same path as a remote exception: thrown as-is if
				// the method declares it, otherwise wrapped below.
				reply = e;
			}
			if (!(reply instanceof Throwable)) {
				return reply;
			}
			Throwable t = (Throwable) reply;
			// Unchecked throwables may leave any method, so they are rethrown unchanged.
			if (t instanceof RuntimeException || t instanceof Error) {
				throw t;
			}
			for (Class<?> declared : method.getExceptionTypes()) {
				if (declared.isInstance(t)) {
					throw t;
				}
			}
			// A checked exception the method does not declare can't be thrown from the proxy, so
			// it is wrapped with the call named.
			throw new UndeclaredThrowableException(t, "call of " + jndiName + "." + method.getName() + " failed: " + t);
		}

		private Object post(Method method, Object[] args) throws IOException, ClassNotFoundException {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			try {
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-java-serialized-object");
				ObjectOutputStream out = new ObjectOutputStream(con.getOutputStream());
				out.writeObject(jndiName);
				out.writeObject(method.getName());
				out.writeObject(method.getParameterTypes());
				// A method without parameters gets null args; an empty array keeps the servlet's
				// Object[] read and invoke working.
				out.writeObject(args == null ? new Object[0] : args);
				// The body is complete before the response code is asked for.
				out.close();
				// Any status but 200, e.g. a servlet error page, becomes an IOException.
				if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + con.getResponseCode() + " " + con.getResponseMessage() + " from " + url);
				}
				InputStream in = con.getInputStream();
				try {
					// The interface's loader sees the result and exception types the method uses.
					return new ClassLoaderObjectInputStream(in, method.getDeclaringClass().getClassLoader()).readObject();
				} finally {
					in.close();
				}
			} finally {
				con.disconnect();
			}
		}

		private Object invokeLocally(Object proxy, Method method, Object[] args) {
			String name = method.getName();
			if ("equals".equals(name)) {
				// A proxy equals only itself, matching the identity hash code below.
				return proxy == args[0];
			}
			if ("hashCode".equals(name)) {
				return System.identityHashCode(proxy);
			}
			return "HttpClient proxy of " + jndiName + " at " + url;
		}
	}

	/**
	 * Resolves classes with the given class loader (primitive types as usual): the client reads a
	 * reply with the called interface's loader, the transport servlet a call with the deployment's.
	 */
	public static class ClassLoaderObjectInputStream extends ObjectInputStream {

		private final ClassLoader loader;

		public ClassLoaderObjectInputStream(InputStream in, ClassLoader loader) throws IOException {
			super(in);
			this.loader = loader;
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			try {
				// Loaded without running static initializers; primitive types such as int fail
				// here and resolve through the default.
				return Class.forName(desc.getName(), false, loader);
			} catch (ClassNotFoundException e) {
				return super.resolveClass(desc);
			}
		}
	}
}
