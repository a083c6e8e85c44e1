/*
 * Wraps another ThreadFactory and marks each thread it creates as a daemon, so threads from it do
 * not keep the JVM alive. By default it wraps Executors.defaultThreadFactory().
 */
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class DaemonThreadFactory implements ThreadFactory {

    private final ThreadFactory delegate;

    public DaemonThreadFactory() {
	this(Executors.defaultThreadFactory());
    }

    public DaemonThreadFactory(ThreadFactory delegate) {
	if (delegate == null) {
	    throw new NullPointerException("factory cannot be null");
	}
	this.delegate = delegate;
    }

    @Override
    public Thread newThread(Runnable command) {
	final Thread t = delegate.newThread(command);
	t.setDaemon(true);
	return t;
    }
}
