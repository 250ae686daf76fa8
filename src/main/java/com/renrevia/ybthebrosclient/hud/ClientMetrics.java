/*
 * Samples the HUD's client figures: play-session time tied to the current connection, JVM heap
 * use, process CPU load and GPU utilization. tick must be called regularly so playtimeSeconds sees
 * the live connection. Each snapshot method is synchronized and rate-limited by its own interval,
 * and between samples it returns the cached record. CPU load comes from the extended management
 * bean's getProcessCpuLoad when that works. Otherwise it comes from the change in process CPU time
 * between two samples, divided by wall time and processor count. Every percentage is rounded and
 * clamped to 0–100.
 */
package com.renrevia.ybthebrosclient.hud;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import net.minecraft.client.Minecraft;

public final class ClientMetrics {
	/**
	 * Memory is resampled at most every 0.5 s, CPU every 0.75 s and GPU every 0.25 s. A
	 * last-sample time of zero forces a sample on the first call.
	 */
	private static final long MEMORY_SAMPLE_INTERVAL_NANOS = 500_000_000L;
	private static final long CPU_SAMPLE_INTERVAL_NANOS = 750_000_000L;
	private static final long GPU_SAMPLE_INTERVAL_NANOS = 250_000_000L;
	private static final long BYTES_PER_MEBIBYTE = 1024L * 1024L;

	private static final OperatingSystemMXBean OPERATING_SYSTEM = ManagementFactory.getOperatingSystemMXBean();
	/**
	 * Either may be null when the extended bean is missing; invoke then yields null, so the CPU
	 * snapshot stays unavailable.
	 */
	private static final Method PROCESS_CPU_LOAD = managementMethod("getProcessCpuLoad");
	private static final Method PROCESS_CPU_TIME = managementMethod("getProcessCpuTime");

	/**
	 * Compared by identity in tick, so a different connection object restarts the session timer.
	 */
	private static Object activeConnection;
	private static long playSessionStartedNanos;
	private static long lastMemorySampleNanos;
	private static long lastCpuSampleNanos;
	private static long previousCpuWallNanos;
	/**
	 * -1 means no CPU-time baseline yet. The fallback path needs a previous sample, so its first
	 * call only stores a baseline.
	 */
	private static long previousProcessCpuNanos = -1L;
	private static long lastGpuSampleNanos;

	/**
	 * Reports 0 of 1 MiB at 0% until the first sample replaces it.
	 */
	private static MemorySnapshot cachedMemory = new MemorySnapshot(0L, 1L, 0);
	private static UsageSnapshot cachedCpu = UsageSnapshot.unavailable();
	private static UsageSnapshot cachedGpu = UsageSnapshot.unavailable();

	private ClientMetrics() {
	}

	/**
		Tracks the current play session by connection identity and times it with the monotonic clock,
		so changes to the system clock do not affect the playtime.
		*/
	public static void tick(Minecraft client) {
		Object connection = null;
		try {
			if (client != null) {
				connection = client.getConnection();
			}
		} catch (RuntimeException ignored) {
			// A failing lookup counts as disconnected.
		}
		if (connection == null) {
			activeConnection = null;
			playSessionStartedNanos = 0L;
			return;
		}

		// A new connection object, or no recorded start yet, begins a new session.
		if (activeConnection != connection || playSessionStartedNanos == 0L) {
			activeConnection = connection;
			playSessionStartedNanos = System.nanoTime();
		}
	}

	public static long playtimeSeconds() {
		if (activeConnection == null || playSessionStartedNanos == 0L) {
			return 0L;
		}
		// Subtraction keeps the elapsed time correct across nanoTime wraparound.
		long elapsed = System.nanoTime() - playSessionStartedNanos;
		return Math.max(0L, elapsed / 1_000_000_000L);
	}

	// Locale.ROOT keeps the clock format independent of the user's locale.
	public static String formattedPlaytime() {
		long totalSeconds = playtimeSeconds();
		// For example, 3725 s gives 01:02:05. Hours do not wrap at 24, so 90000 s shows as
		// 25:00:00.
		long hours = totalSeconds / 3600L;
		long minutes = (totalSeconds % 3600L) / 60L;
		long seconds = totalSeconds % 60L;
		return String.format(Locale.ROOT, "%02d:%02d:%02d", hours, minutes, seconds);
	}

	public static synchronized MemorySnapshot memorySnapshot() {
		long now = System.nanoTime();
		if (lastMemorySampleNanos == 0L || now - lastMemorySampleNanos >= MEMORY_SAMPLE_INTERVAL_NANOS) {
			Runtime runtime = Runtime.getRuntime();
			// For example, 512 MiB total with 128 MiB free gives 384 MiB used.
			long usedBytes = Math.max(0L, runtime.totalMemory() - runtime.freeMemory());
			// The maximum is never below the used amount, which keeps the percentage within range.
			long maximumBytes = Math.max(usedBytes, runtime.maxMemory());
			long usedMiB = usedBytes / BYTES_PER_MEBIBYTE;
			long maximumMiB = Math.max(1L, maximumBytes / BYTES_PER_MEBIBYTE);
			// Computed from bytes rather than the truncated MiB values; 384 MiB of 2048 MiB is
			// 18.75, which rounds to 19.
			int percentage = percentage((usedBytes * 100.0D) / Math.max(1L, maximumBytes));
			cachedMemory = new MemorySnapshot(usedMiB, maximumMiB, percentage);
			lastMemorySampleNanos = now;
		}
		return cachedMemory;
	}

	public static synchronized UsageSnapshot cpuSnapshot() {
		long now = System.nanoTime();
		if (lastCpuSampleNanos != 0L && now - lastCpuSampleNanos < CPU_SAMPLE_INTERVAL_NANOS) {
			return cachedCpu;
		}

		Double directLoad = invokeDouble(PROCESS_CPU_LOAD);
		if (directLoad != null && Double.isFinite(directLoad) && directLoad >= 0.0D) {
			cachedCpu = UsageSnapshot.available(percentage(directLoad * 100.0D));
			// Refreshes the CPU-time baseline even on the direct path. If the direct load later
			// fails, the fallback then measures from this sample rather than a stale one.
			rememberCpuTime(now);
			lastCpuSampleNanos = now;
			return cachedCpu;
		}

		Long processCpuNanos = invokeLong(PROCESS_CPU_TIME);
		// Without a stored baseline, or with time not moving forward, cachedCpu is left as it was,
		// which is unavailable on the very first call.
		if (processCpuNanos != null && processCpuNanos >= 0L
			&& previousProcessCpuNanos >= 0L
			&& previousCpuWallNanos > 0L
			&& now > previousCpuWallNanos) {
			long cpuDelta = Math.max(0L, processCpuNanos - previousProcessCpuNanos);
			long wallDelta = now - previousCpuWallNanos;
			int processors = Math.max(1, OPERATING_SYSTEM.getAvailableProcessors());
			// For example, 1.5 s of CPU time over 0.75 s of wall time on 4 processors gives 1.5e9
			// * 100 / 0.75e9 / 4 = 50%.
			double load = (cpuDelta * 100.0D) / wallDelta / processors;
			cachedCpu = UsageSnapshot.available(percentage(load));
		}

		// The baseline is stored even when no load was computed, so the next call has something to
		// measure against.
		if (processCpuNanos != null && processCpuNanos >= 0L) {
			previousProcessCpuNanos = processCpuNanos;
			previousCpuWallNanos = now;
		}
		lastCpuSampleNanos = now;
		return cachedCpu;
	}

	public static synchronized UsageSnapshot gpuSnapshot() {
		long now = System.nanoTime();
		if (lastGpuSampleNanos != 0L && now - lastGpuSampleNanos < GPU_SAMPLE_INTERVAL_NANOS) {
			return cachedGpu;
		}

		Minecraft client = Minecraft.getInstance();
		if (client == null) {
			cachedGpu = UsageSnapshot.unavailable();
		} else {
			try {
				double utilization = client.getGpuUtilization();
				// The value is taken as already being a percentage, unlike the CPU load, which is
				// multiplied by 100 first.
				cachedGpu = Double.isFinite(utilization) && utilization >= 0.0D
					? UsageSnapshot.available(percentage(utilization))
					: UsageSnapshot.unavailable();
			} catch (RuntimeException | LinkageError ignored) {
				// A missing or throwing accessor counts as unavailable.
				cachedGpu = UsageSnapshot.unavailable();
			}
		}
		lastGpuSampleNanos = now;
		return cachedGpu;
	}

	private static void rememberCpuTime(long now) {
		Long processCpuNanos = invokeLong(PROCESS_CPU_TIME);
		if (processCpuNanos != null && processCpuNanos >= 0L) {
			previousProcessCpuNanos = processCpuNanos;
			previousCpuWallNanos = now;
		}
	}

	/*
		The process CPU accessors exist only on the com.sun.management bean. They are looked up
		reflectively so JVMs without it simply report the metric as unavailable.
		*/
	private static Method managementMethod(String name) {
		try {
			Class<?> extendedBean = Class.forName("com.sun.management.OperatingSystemMXBean");
			// A plain bean that lacks the extended interface gives null, the same as a missing
			// class.
			if (!extendedBean.isInstance(OPERATING_SYSTEM)) {
				return null;
			}
			return extendedBean.getMethod(name);
		} catch (ClassNotFoundException | NoSuchMethodException | LinkageError ignored) {
			return null;
		}
	}

	private static Double invokeDouble(Method method) {
		Object value = invoke(method);
		// A null result or a non-numeric result both become null.
		return value instanceof Number number ? number.doubleValue() : null;
	}

	private static Long invokeLong(Method method) {
		Object value = invoke(method);
		return value instanceof Number number ? number.longValue() : null;
	}

	private static Object invoke(Method method) {
		if (method == null) {
			return null;
		}
		try {
			return method.invoke(OPERATING_SYSTEM);
		} catch (IllegalAccessException | InvocationTargetException | RuntimeException ignored) {
			return null;
		}
	}

	private static int percentage(double value) {
		if (!Double.isFinite(value)) {
			return 0;
		}
		// Rounds, then clamps: 99.6 becomes 100, -3 becomes 0, and NaN or infinity gives 0.
		return (int) Math.max(0L, Math.min(100L, Math.round(value)));
	}

	public record MemorySnapshot(long usedMiB, long maximumMiB, int percentage) {
	}

	public record UsageSnapshot(int percentage, boolean available) {
		public static UsageSnapshot available(int percentage) {
			// Clamps again, so callers passing raw ints still get a value in 0–100.
			return new UsageSnapshot(Math.max(0, Math.min(100, percentage)), true);
		}

		public static UsageSnapshot unavailable() {
			return new UsageSnapshot(0, false);
		}
	}
}
