/*
 * Coordinates one shader reload on the render thread so the window keeps showing a captured frame.
 * begin creates the single active session, captures a SnapshotFrame and may raise the driver's
 * parallel compile thread count; the static hooks act only on the owner thread and present that
 * frame at most about every 16.67 ms while work runs. close, framePresented or windowClosing undo
 * the compiler change, release the frame and clear active. When a session cannot start, begin
 * returns the shared NONE instance, whose close does nothing.
 */
package com.syraria.shadercontinuity;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.lwjgl.opengl.ARBParallelShaderCompile;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.opengl.KHRParallelShaderCompile;

/**
 * Owns one preparation operation and the OpenGL compiler setting it may temporarily change.
 */
public final class ShaderSession implements AutoCloseable {
    private static final Logger LOG = Logger.getLogger("ShaderContinuity");
    /**
     * Held by transform around each work item, so two transforms never run their work at the same
     * time, whichever thread runs them.
     */
    public static final Object TRANSFORM_LOCK = new Object();
    /**
     * A single daemon thread: source tasks queue and run one at a time, and a stuck task does not
     * keep the JVM from exiting.
     */
    private static final ExecutorService CPU = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Shader Continuity source transform");
        thread.setDaemon(true);
        return thread;
    });
    private static final ShaderSession NONE = new ShaderSession();
    /**
     * volatile because the static hooks read it without locking; every hook also compares owner
     * with the calling thread.
     */
    private static volatile ShaderSession active;

    private SnapshotFrame frame;
    private Thread owner;
    private long lastFrame;
    private long started;
    private int frames;
    private int transforms;
    private int waits;
    private int compilerHint;
    private boolean hintChanged;
    private boolean arb;
    private boolean waitingForFirstFrame;

    private ShaderSession() {
    }

    private static boolean option(String name) {
        // Every option defaults to enabled; only a property equal to "false", in any case, turns
        // it off.
        return !System.getProperty("shadercontinuity." + name, "true").equalsIgnoreCase("false");
    }

    public static ShaderSession begin() {
        if (!option("enabled") || !ClientDisplay.canBegin()) {
            return NONE;
        }
        if (active != null) {
            // A session still waiting for its first presented frame is closed and replaced when
            // its own thread begins again; any other open session makes this call return NONE, so
            // sessions never nest.
            if (active.waitingForFirstFrame && Thread.currentThread() == active.owner) {
                active.close();
            } else {
                return NONE;
            }
        }
        ShaderSession session = new ShaderSession();
        session.owner = Thread.currentThread();
        session.started = System.nanoTime();
        try {
            if (option("presentations")) {
                session.frame = new SnapshotFrame();
                session.frame.capture();
            }

            GLCapabilities capabilities = GL.getCapabilities();
            session.arb = capabilities.GL_ARB_parallel_shader_compile;
            if (option("parallelCompile")
                    && (session.arb || capabilities.GL_KHR_parallel_shader_compile)) {
                // Saved so close can pass this value back to the same glMaxShaderCompilerThreads
                // call it changes here.
                session.compilerHint = GL11.glGetInteger(ARBParallelShaderCompile.GL_MAX_SHADER_COMPILER_THREADS_ARB);
                // Half the processors, clamped to 1..4: 12 processors give 6, then 4; 1 processor
                // gives 0, then 1.
                int threads = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() / 2));
                if (session.arb) {
                    ARBParallelShaderCompile.glMaxShaderCompilerThreadsARB(threads);
                } else {
                    KHRParallelShaderCompile.glMaxShaderCompilerThreadsKHR(threads);
                }
                session.hintChanged = true;
            }
            // Published only after capture and the hint change succeed, so a failure never leaves
            // a half-built session active.
            active = session;
            checkpoint();
            return session;
        } catch (RuntimeException | LinkageError exception) {
            try {
                session.close();
            } catch (RuntimeException | LinkageError suppressed) {
                exception.addSuppressed(suppressed);
            }
            LOG.log(Level.WARNING, "Presentation unavailable; using the original shader reload", exception);
            return NONE;
        }
    }

    public static void checkpoint() {
        ShaderSession current = active;
        if (current == null || Thread.currentThread() != current.owner || current.frame == null) {
            return;
        }
        long now = System.nanoTime();
        // Limits presentation to about 60 per second; lastFrame is set after present returns, so
        // the interval counts from the end of the previous present.
        if (now - current.lastFrame < 16_666_667L) {
            return;
        }
        try {
            current.frame.present();
            current.frames++;
            current.lastFrame = System.nanoTime();
        } catch (RuntimeException | LinkageError exception) {
            // A failed present drops the frame for the rest of this session instead of retrying
            // every call; the compiler hint and the session itself stay open.
            SnapshotFrame bad = current.frame;
            current.frame = null;
            try {
                bad.release();
            } catch (RuntimeException | LinkageError suppressed) {
                exception.addSuppressed(suppressed);
            }
            LOG.log(Level.WARNING, "Presentation disabled for this reload", exception);
        }
    }

    /** Runs the work under TRANSFORM_LOCK, through {@link #source(Supplier)}. */
    public static <T> T transform(Supplier<T> work) {
        return source(() -> {
            synchronized (TRANSFORM_LOCK) {
                return work.get();
            }
        });
    }

    /**
     * On the session owner, runs the work on the source-transform thread and presents frames while
     * waiting; otherwise runs it directly.
     */
    public static <T> T source(Supplier<T> work) {
        ShaderSession current = active;
        if (current == null || Thread.currentThread() != current.owner || !option("transforms")) {
            return work.get();
        }
        current.transforms++;
        // The owner thread does not block on the task: it polls every 2 ms and presents frames
        // between polls.
        Future<T> task = CPU.submit(work::get);
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    return task.get(2, TimeUnit.MILLISECONDS);
                } catch (TimeoutException ignored) {
                    checkpoint();
                } catch (InterruptedException retry) {
                    // The interrupt is remembered and waiting continues, so the task's result is
                    // still returned; the flag is set again in finally.
                    interrupted = true;
                } catch (ExecutionException exception) {
                    // Rethrows the task's own exception unwrapped, checked or not, through raise.
                    return raise(exception.getCause());
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            checkpoint();
        }
    }

    public static boolean canAnimateWait() {
        ShaderSession current = active;
        return current != null && Thread.currentThread() == current.owner;
    }

    /** Waits for the task, presenting frames meanwhile when called from the session owner. */
    public static Object awaitSource(Future<?> task)
            throws InterruptedException, ExecutionException {
        // Unlike source, an interrupt here propagates as InterruptedException and leaves the task
        // running.
        if (!canAnimateWait()) {
            return task.get();
        }
        try {
            while (true) {
                try {
                    return task.get(2, TimeUnit.MILLISECONDS);
                } catch (TimeoutException ignored) {
                    checkpoint();
                }
            }
        } finally {
            checkpoint();
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable, T> T raise(Throwable failure) throws E {
        throw (E) failure;
    }

    /**
     * Polls the completion status of a shader or program for up to 60 seconds, presenting frames
     * between polls.
     */
    public static void awaitCompilation(int id, boolean program) {
        ShaderSession current = active;
        if (current == null || Thread.currentThread() != current.owner) {
            return;
        }
        // Polling happens only when the compiler thread hint was changed; otherwise this method
        // just presents one frame.
        if (current.hintChanged) {
            current.waits++;
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
            boolean interrupted = false;
            try {
                // Loops while the status query returns 0, sleeping about a millisecond per round,
                // and after 60 seconds stops waiting without reporting any failure.
                while ((program ? GL20.glGetProgrami(id, ARBParallelShaderCompile.GL_COMPLETION_STATUS_ARB)
                        : GL20.glGetShaderi(id, ARBParallelShaderCompile.GL_COMPLETION_STATUS_ARB)) == 0) {
                    checkpoint();
                    if (System.nanoTime() > deadline) {
                        break;
                    }
                    // Thread.interrupted clears the flag, otherwise parkNanos would return at once
                    // on every round; the flag is set again in finally.
                    if (Thread.interrupted()) {
                        interrupted = true;
                    }
                    LockSupport.parkNanos(1_000_000L);
                }
            } finally {
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        checkpoint();
    }

    /** Keeps the session open until the next frame is presented. */
    public boolean keepUntilPresented() {
        // False means nothing changed: NONE, a session that is no longer active, or one without a
        // frame is not kept open.
        if (this == NONE || active != this || frame == null) {
            return false;
        }
        // While set, the session is closed by framePresented, windowClosing or a following begin
        // on the same thread.
        waitingForFirstFrame = true;
        return true;
    }

    public static void framePresented() {
        ShaderSession current = active;
        if (current != null && current.waitingForFirstFrame && Thread.currentThread() == current.owner) {
            current.close();
        }
    }

    public static void windowClosing() {
        ShaderSession current = active;
        if (current != null && Thread.currentThread() == current.owner) {
            current.close();
        }
    }

    @Override
    public void close() {
        if (this == NONE) {
            return;
        }
        // The nested finally blocks make frame release and the clearing of active run even if
        // restoring the hint throws an error that is not caught here.
        try {
            try {
                if (hintChanged) {
                    if (arb) {
                        ARBParallelShaderCompile.glMaxShaderCompilerThreadsARB(compilerHint);
                    } else {
                        KHRParallelShaderCompile.glMaxShaderCompilerThreadsKHR(compilerHint);
                    }
                }
            } catch (RuntimeException | LinkageError exception) {
                LOG.log(Level.WARNING, "Could not restore compiler hint", exception);
            }
        } finally {
            hintChanged = false;
            try {
                if (frame != null) {
                    frame.release();
                }
            } catch (RuntimeException | LinkageError exception) {
                LOG.log(Level.WARNING, "Could not release presentation", exception);
            } finally {
                frame = null;
                waitingForFirstFrame = false;
                // Clears active only if it still points here, so closing an older session leaves a
                // newer one in place.
                if (active == this) {
                    active = null;
                }
            }
        }
        // Logged on every close of a real session, including the cleanup after a failed begin.
        LOG.log(Level.INFO, "Shader reload: " + frames + " presentations, "
                + transforms + " CPU source tasks, " + waits + " completion checks, "
                + (System.nanoTime() - started) / 1_000_000L + " ms");
    }
}
