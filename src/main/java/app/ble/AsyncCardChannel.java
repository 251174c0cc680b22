package app.ble;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Every CardRuntime call runs as a task on one worker thread. This keeps calls in order, and state
 * kept per thread by the backend is always the same state.
 */
public class AsyncCardChannel implements CardRuntime {
    private final ExecutorService executor;

    public AsyncCardChannel() {
        // This must run before any task is submitted. It swaps in a per-thread backend, so all
        // later work has to stay on the executor thread. A second instance keeps the backend
        // already in place.
        CryptoHub.enableTestBackend();
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Sends with key as the pending AID. The old AID is restored in finally, even on failure. A
     * missing handler throws status 4, a StatusException passes through unchanged, and any other
     * exception becomes 0x6444.
     */
    private Aid sendWithBuffer(Aid key, byte[] data , short offset, byte length) throws StatusException {
        // The value restored in finally comes from getPreviousAid and is read before the pending
        // AID changes.
        Aid oldKey = CryptoHub.getChannel().getPreviousAid();
        try {
            CryptoHub.getChannel().setPendingAid(key);
            CommandSender info = CryptoHub.getChannel().getEntryData(key);
            if(info == null) {
                StatusException.throwStatus((short) 4);
            }
            info.sendCommand(data,offset,length);
        }
        catch (StatusException e) {
            throw e;
        }
        catch (Exception e ) {
            StatusException.throwStatus((short) 0x6444);
        }
        finally {
            CryptoHub.getChannel().setPendingAid(oldKey);
        }
        return key;
    }
    public static Aid sendWithBufferFor(AsyncCardChannel instance, Aid key, byte[] data, short offset, byte length) throws StatusException {
        return instance.sendWithBuffer(key,data,offset,length);
    }

    /**
     * A null handler throws status 1 before anything is registered.
     */
    private Aid bindHandler(Aid key, CommandSender info) throws StatusException {
        if(info == null) {
            StatusException.throwStatus((short) 1);
        }
        CryptoHub.getChannel().registerAid(key,info);
        return key;
    }

    public static Aid bindHandlerFor(AsyncCardChannel instance, Aid commandHint, CommandSender responseWriter) throws StatusException {
        return instance.bindHandler(commandHint,responseWriter);
    }

    @Override
    public void reset() {
        final class Worker implements Callable<Void> {

            @Override
            public Void call() throws Exception {
                CryptoHub.getChannel().releaseResources();
                return null;
            }
        }

        runOnExecutor(executor,new Worker());
    }

    @Override
    public BaseEngine getApplet(Aid key) {

       return runOnExecutor(executor,new Callable<BaseEngine>() {
           @Override
           public BaseEngine call() throws Exception {
               return CryptoHub.getChannel().getAppletFor(key);
           }

       });
    }

    @Override
    public  ByteSource2 process(SessionParams params) throws StatusException {
        return runOnExecutor(executor,new Callable<ByteSource2>() {

            @Override
            public ByteSource2 call() throws Exception {
                return CryptoHub.processCommand(params);
            }
        });
    }

    @Override
    public Aid install(final Aid command, final CommandSender info, byte[] buffer, short offset, byte length) throws StatusException {
        return runOnExecutor(executor, new Callable<Aid>() {
            @Override
            public Aid call() throws Exception {
                // The handler must be bound first, because the send looks it up by the same AID.
                // In the other order the send throws status 4.
                AsyncCardChannel.bindHandlerFor(AsyncCardChannel.this,command,info);
                return AsyncCardChannel.sendWithBufferFor(AsyncCardChannel.this,command,buffer,offset,length);
            }
        });
    }

    @Override
    public ByteSource2 select(final Aid handle) throws StatusException {
        return runOnExecutor(executor, new Callable<ByteSource2>() {

            @Override
            public ByteSource2 call() throws Exception {
                return CryptoHub.selectByAid(handle);
            }
        });
    }

    @Override
    public Aid findAidMatching(final byte[] command, final short aidOffset, final byte offset) {
        return runOnExecutor(executor, new Callable<Aid>() {
            @Override
            public Aid call() throws Exception {
                return CryptoHub.findAidMatching(command,aidOffset,offset);
            }
        });
    }

    @Override
    public void setStatus(final byte statusCode) {
        runOnExecutor(executor, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                CryptoHub.setLevel(statusCode);
                return null;
            }
        });
    }

    @Override
    public Aid install(final Aid message, final CommandSender responseParser) throws StatusException {
        // install schedules its own work on the single-thread executor
        return install(message, responseParser, new byte[0], (short) 0, (byte) 0);
    }

    @Override
    public void close() {
        // Resources are released first, then the channel is reset. Each step is its own task, and
        // the single thread runs them in that order.
        reset();
        final class Worker implements Callable<Void> {

            @Override
            public Void call() throws Exception {
                CryptoHub.getChannel().reset();
                return null;
            }
        }
        runOnExecutor(executor, new Worker());
    }

    @Override
    public ByteSource2 selectApplet(final SessionParams params) {
        return runOnExecutor(executor, new Callable<ByteSource2>() {
            @Override
            public ByteSource2 call() throws Exception {
                return CryptoHub.selectApplet(params);
            }
        });
    }

    /**
     * Blocks the caller until the task ends. A StatusException from the task is rethrown as is,
     * and every other failure becomes 0x6F00. Never call this from inside a task on the same
     * single-thread executor: it would wait on itself forever.
     */
    public <T> T runOnExecutor(ExecutorService executor, Callable<T> callable) {
        Future<T> future =  executor.submit(callable);
        try {
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new StatusException((short) 0x6F00);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof StatusException) {
                throw (StatusException) e.getCause();
            }
            throw new StatusException((short) 0x6F00);
        }
    }

}
