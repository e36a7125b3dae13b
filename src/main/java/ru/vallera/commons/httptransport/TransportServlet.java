package ru.vallera.commons.httptransport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ClassUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.httpclient.HttpClient.ClassLoaderObjectInputStream;

/**
 * Calls a bean of this server on behalf of an HTTP client (see ru.vallera.httpclient.HttpClient).
 * The POST body is one Java-serialized stream: the JNDI name, the method name, the parameter types
 * (Class[]) and the arguments (Object[]). The reply body is one serialized object: the result, or
 * the exception the call ended with (the bean's own exception, or the NamingException of a name
 * that is not bound).
 */
public class TransportServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger log = LoggerFactory.getLogger(TransportServlet.class);

	private static final String CONTENT_TYPE = "application/x-java-serialized-object";

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		Object result;
		try {
			// Classes resolve through the deployment's loader, so the application's argument and
			// parameter types can be read.
			ObjectInputStream in = new ClassLoaderObjectInputStream(req.getInputStream(), getDeploymentClassLoader());
			// Read in the order HttpClient writes them: name, method, parameter types, arguments.
			String jndiName = (String) in.readObject();
			String methodName = (String) in.readObject();
			Class<?>[] types = (Class<?>[]) in.readObject();
			Object[] args = (Object[]) in.readObject();
			result = invoke(jndiName, methodName, types, args);
		} catch (ClassNotFoundException e) {
			log.warn("[Transport] cannot read the call: {}", e.toString());
			// A class that cannot be resolved goes back as the result, so the client sees the
			// ClassNotFoundException rather than an HTTP error.
			result = e;
		}
		byte[] body;
		try {
			body = serialize(result);
		} catch (IOException e) {
			// e.g. a result that is not serializable: the caller gets the reason instead
			log.warn("[Transport] cannot write the result: {}", e.toString());
			// If the exception cannot be written either, the IOException leaves doPost and the
			// container answers.
			body = serialize(e);
		}
		resp.setContentType(CONTENT_TYPE);
		// The whole reply is built in memory first, so its exact length is known before writing.
		resp.setContentLength(body.length);
		resp.getOutputStream().write(body);
	}

	private Object invoke(String jndiName, String methodName, Class<?>[] types, Object[] args) {
		log.debug("[Transport] call {}.{}", jndiName, methodName);
		try {
			Object target = new InitialContext().lookup(jndiName);
			return findMethod(target.getClass(), methodName, types).invoke(target, args);
		} catch (InvocationTargetException e) {
			// The bean's own exception is unwrapped so the client can rethrow it as the interface
			// method declares it.
			return e.getCause();
		} catch (Exception e) {
			log.warn("[Transport] call {}.{} failed: {}", jndiName, methodName, e.toString());
			// Lookup and reflection failures, e.g. a wrong argument type, also go back as the
			// result instead of an HTTP error.
			return e;
		}
	}

	/**
	 * The method as declared by a public interface of the target (bean proxies need not be public
	 * classes), else by the target's class.
	 */
	@SuppressWarnings("unchecked")
	private static Method findMethod(Class<?> targetClass, String name, Class<?>[] types) throws NoSuchMethodException {
		// A public interface without that signature is skipped; when none has it, the target class
		// is asked last.
		for (Class<?> iface : (List<Class<?>>) ClassUtils.getAllInterfaces(targetClass)) {
			if (Modifier.isPublic(iface.getModifiers())) {
				try {
					return iface.getMethod(name, types);
				} catch (NoSuchMethodException e) {
					// try the next one
				}
			}
		}
		return targetClass.getMethod(name, types);
	}

	private ClassLoader getDeploymentClassLoader() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		// Falls back to the servlet's own loader when the thread has no context loader.
		return cl != null ? cl : getClass().getClassLoader();
	}

	private static byte[] serialize(Object o) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(o);
		out.close();
		return bytes.toByteArray();
	}
}
