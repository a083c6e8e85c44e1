/*
 * Sets up and tears down shared state as the servlet context starts and stops. On start, outside
 * web mode, it first runs a license check that fills the context attributes demo, licensed,
 * expired, activated, ErrorMsg and config, and records start times. It then creates a single
 * daemon scheduler thread, schedules a ScheduleDaemon task unless web mode has the
 * runschedulerdaemon flag off, and publishes the executor as BGTASK_EXECUTOR. On stop, it removes
 * the license attributes outside web mode and shuts the executor down.
 */
import java.io.File;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

/**
 *
 * Web application lifecycle listener.
 *
 */
@WebListener
public final class AppStartupListener extends BaseServlet2 implements ServletContextListener {

    /**
     * Captured at the start of each lifecycle callback; startScheduler reads it, so it has to be
     * set before that call.
     */
    private ServletContext servletContext2 = null;
    /**
     * Null until startScheduler runs; stopScheduler skips the shutdown while it is still null.
     */
    private ScheduledExecutorService executor;

    private void startScheduler() {

	executor = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory());
	ConfigFile applicationConfig = null;
	if (isWeb) {
	    // Web mode reads its settings from WEB-INF/conf/online.config, resolved through the
	    // context's real path.
	    applicationConfig = new ConfigFile(new File(getRealPathOrSlash(servletContext2, "WEB-INF/conf/online.config")));
	} else {
	    // Non-web mode reuses the ConfigFile that checkLicense stored, which is why
	    // contextInitialized runs the license check before starting the scheduler.
	    applicationConfig = (ConfigFile) servletContext2.getAttribute("config");
	}

	// The empty branch means web mode with runschedulerdaemon off schedules nothing, while non-web
	// mode always schedules the task.
	if (isWeb && !applicationConfig.getFlag("runschedulerdaemon")) {

	} else {
	    final ScheduleDaemon task = new ScheduleDaemon(applicationConfig, 20, isWeb, getRealPathOrSlash(servletContext2, "System.out"));
	    task.liveRun = true;
	    // The first run comes 20 minutes after startup, then one every 20 minutes; on the single
	    // thread, a run that overruns delays the next rather than overlapping it.
	    executor.scheduleAtFixedRate(task, 20, 20, TimeUnit.MINUTES);
	    System.out.println("ScheduleSMSDaemon Running");
	}

	// Published whether or not a task was scheduled, so the attribute exists in both cases.
	servletContext2.setAttribute("BGTASK_EXECUTOR", executor);
	System.out.println("Baground Task Executor Daemon Running");
    }

    private void stopScheduler() {
	if (executor != null) {
	    // shutdownNow interrupts a run in progress and drops any pending runs.
	    executor.shutdownNow();

	    System.out.println("Baground Task Executor Daemon Shutdown");
	}
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
	servletContext2 = event.getServletContext();
	detectWebMode(servletContext2);
	// Only non-web mode sets these attributes (through checkLicense), so only that mode removes
	// them.
	if (!isWeb) {
	    servletContext2.removeAttribute("demo");
	    servletContext2.removeAttribute("licensed");
	    servletContext2.removeAttribute("expired");
	    servletContext2.removeAttribute("activated");
	    servletContext2.removeAttribute("ErrorMsg");
	    servletContext2.removeAttribute("config");
	}

	stopScheduler();
    }

    public static boolean isKeyValid(String key) {
	String aes = SecureData.getKey();
	aes = new String(hexToBytes(aes));
	// A null key throws NullPointerException; a match needs exact, case-sensitive equality with
	// the text built from the hexToBytes result.
	return key.equals(aes) ? true : false;
    }

    @Override
    public final void contextInitialized(ServletContextEvent event) {
	servletContext2 = event.getServletContext();
	detectWebMode(servletContext2);
	if (!isWeb) {
	    // Must run before startScheduler, which reads the config attribute that this check stores.
	    boolean activated = AppStartupListener.checkLicense(servletContext2, servletContext2.getRealPath("/config.prop")).isActivated();
	    if (activated) {
	    }
	    servletContext2.setAttribute("StartTime", new java.util.Date());
	    servletContext2.setAttribute("GenralLogTime", new java.util.Date());
	}

	startScheduler();
    }

    public static LicenseStatus checkLicense(ServletContext s, String configPath) {
	// Defaults are written first, so every attribute exists as not licensed even when the check
	// fails.
	s.setAttribute("demo", false);
	s.setAttribute("licensed", false);
	s.setAttribute("expired", false);
	s.setAttribute("activated", false);
	s.setAttribute("ErrorMsg", "");
	s.setAttribute("config", new ConfigFile());

	final LicenseStatus licStatus = new LicenseStatus();
	licStatus.configPath = configPath;
	// configPath is set before the thread starts, so LicenseStatus sees it when it runs.
	new Thread(licStatus).start();

	// Spins on isLoading(); the method returns only after the status reports that loading has
	// finished.
	while (licStatus.isLoading()) {
	}

	// Only an activated status replaces the defaults; otherwise the flags stay false and config
	// stays an empty ConfigFile.
	if (licStatus.isActivated()) {

	    s.setAttribute("demo", licStatus.isDemo());
	    s.setAttribute("licensed", licStatus.isLicensed());
	    s.setAttribute("activated", licStatus.isActivated());
	    s.setAttribute("config", licStatus.getLicense());
	    s.setAttribute("expired", licStatus.isExpired());
	} else {
	    // An empty error text gets a generic message; any other text is shown as is.
	    if (licStatus.getLicenseError().equals("")) {
		s.setAttribute("ErrorMsg", "Software Manager Not Running. Application Cannot start. <br/>"
			+ " If the software manager is actually running, try closing and re-opening it.");
	    } else {
		s.setAttribute("ErrorMsg", licStatus.getLicenseError());
	    }
	}

	return licStatus;
    }

}
