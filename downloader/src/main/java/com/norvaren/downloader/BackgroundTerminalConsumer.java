/*
 * Hands out numbered leases so that only the newest one may pull statuses from a source, and only
 * until that generation yields a 2 or 3. Acquiring makes a lease current and invalidates older
 * ones; take checks ownership, then consumption, under one static lock; close gives up currency
 * only if no newer lease replaced it.
 */
package com.norvaren.downloader;

final class BackgroundTerminalConsumer {
    interface TerminalSource {
        int take();
    }

    static final int NOT_OWNER = 0x80000000;
    static final int TERMINAL_ALREADY_CONSUMED = 0x80000001;

    private static final Object LOCK = new Object();
    private static long sNextGeneration = 0L;
    private static long sCurrentGeneration = 0L;
    private static long sTerminalConsumedGeneration = 0L;

    private BackgroundTerminalConsumer() {}

    static Lease acquire() {
        synchronized (LOCK) {
            sNextGeneration += 1L;
            // Zero is skipped on wraparound because it means no current lease after close, and it
            // is the starting consumed generation.
            if (sNextGeneration == 0L) {
                sNextGeneration += 1L;
            }
            sCurrentGeneration = sNextGeneration;
            return new Lease(sCurrentGeneration);
        }
    }

    static final class Lease implements AutoCloseable {
        private final long mGeneration;

        private Lease(long generation) {
            mGeneration = generation;
        }

        int take(TerminalSource source) {
            synchronized (LOCK) {
                if (mGeneration != sCurrentGeneration) {
                    return NOT_OWNER;
                }
                if (mGeneration == sTerminalConsumedGeneration) {
                    return TERMINAL_ALREADY_CONSUMED;
                }
                // Called while holding the lock, so two takes cannot both get a 2 or 3 for one
                // generation.
                final int status = source.take();
                if (status == 2 || status == 3) {
                    sTerminalConsumedGeneration = mGeneration;
                }
                return status;
            }
        }

        boolean isCurrent() {
            synchronized (LOCK) {
                return mGeneration == sCurrentGeneration;
            }
        }

        @Override
        public void close() {
            synchronized (LOCK) {
                if (mGeneration == sCurrentGeneration) {
                    sCurrentGeneration = 0L;
                }
            }
        }
    }
}
