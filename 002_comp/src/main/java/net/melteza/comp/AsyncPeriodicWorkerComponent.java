package net.melteza.comp;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.osgi.service.log.LogService;

/**
 * Base of components that do their work on a background worker: after "worker.startupDelay" ms it
 * calls doPeriodicWork() every "worker.interval" ms until deactivate().
 */
public abstract class AsyncPeriodicWorkerComponent {

    private final AtomicReference<LogService> logService = new AtomicReference<>();
    private ScheduledExecutorService worker;

    public void activate(Map<String, Object> config) {
        String name = (String) config.get("worker.name");

        this.worker = Executors.newSingleThreadScheduledExecutor(runnable -> new Thread(runnable, name));
        this.worker.scheduleWithFixedDelay(this::doPeriodicWork,
            (Long) config.get("worker.startupDelay"), (Long) config.get("worker.interval"), TimeUnit.MILLISECONDS);
    }

    public void deactivate() {
        if (worker != null) {
            worker.shutdownNow();
        }
    }

    protected abstract void doPeriodicWork();

    public void bindLogService(LogService log) {
        this.logService.set(log);
    }

    public void unbindLogService(LogService log) {
        // A replacing service may be bound before the old one is unbound.
        this.logService.compareAndSet(log, null);
    }

    protected void log(int level, String message) {
        log(level, message, null);
    }

    protected void log(int level, String message, Throwable exception) {
        LogService log = this.logService.get();

        if (log != null) {
            log.log(level, message, exception);
        }
    }
}
