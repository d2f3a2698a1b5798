/*
 * Drives small state holders directly and checks what they expose or what reaches the callbacks
 * they are given. Most tests pass in sinks, listeners or lambdas that record each call into a
 * list, then compare that list with the expected sequence. ElementNode is followed through a full
 * push, record, commit and pop cycle and then a reset. WorkerPool is checked both for reporting
 * jobs, including one that throws, and for surviving an interrupt while idle. The RequestToken
 * counter is shared across instances, so that test checks only relative steps and the wrap point.
 */
package SolriDor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class HoldersTest {

    @Test
    void elementNodeBuffersFramesAndResetsFully() throws Exception {
        ElementNode n = new ElementNode("e", "v");
        n.popState();                          // nothing pushed: nothing happens
        n.pushState("a", true);
        n.recordValue("x");
        assertEquals("", n.firstValue());      // buffered until commit
        n.commitState();
        assertEquals("x", n.firstValue());
        n.pushState("b", true);
        n.recordValue("y");
        n.popState();                          // flushed into the frame below, held until its commit
        n.commitState();
        assertEquals("xy", n.firstValue());
        n.popState();                          // the last frame: flushed into the node's values
        // One pop more than the pushes is ignored, and the node still accepts a new push. After
        // reset, firstValue is y rather than xyy, so reset also empties the values gathered
        // before.
        assertFalse(n.isNested());
        assertEquals("xy", n.firstValue());
        n.popState();                          // one pop more than the pushes
        n.pushState("b", false);
        n.addChild(new ElementNode("c", ""));
        n.reset();
        assertFalse(n.isNested());
        n.addValue("y");                       // not stacked any more
        assertEquals("y", n.firstValue());
        n.addChild(new ElementNode("d", ""));
        assertTrue(n.hasChild("d"));
    }

    @Test
    void hostPathParsesAndHashesLikeItCompares() {
        // The host is the text before @, the domain runs up to the first slash, and the path is
        // the rest. normalized keeps only host@domain.
        HostPath p = new HostPath("srv@corp/a/b");
        assertEquals("srv", p.host);
        assertEquals("corp", p.domain);
        assertEquals("a/b", p.path);
        assertEquals("srv@corp", p.normalized);
        // The three-argument form joins host, domain and path back into host@domain/path.
        HostPath d = new HostPath("srv", "dom", "x");
        assertEquals("srv@dom/x", d.fullPath);
        // A lookup built from a differently cased string with no path still finds p, so in this
        // case equals and hashCode both ignore case and path.
        assertTrue(new HashSet<>(List.of(p)).contains(new HostPath("SRV@Corp")));
    }

    @Test
    void beans() throws Exception {
        // The second constructor argument is the user name. The catalog is never set and reads as
        // the empty string, not null.
        ConnectionOptions o = new ConnectionOptions("pw", "bob");
        assertEquals("bob", o.getUserName());
        assertEquals("", o.getCatalog());
        RequestState s = new RequestState();
        s.setName("a");
        assertEquals("a", s.getName());
        ((RequestState) s.clone()).setName("b");
        // Renaming the clone leaves the original as a, and reset brings the name back to the empty
        // string.
        assertEquals("a", s.getName());
        s.reset();
        assertEquals("", s.getName());
    }

    @Test
    void requestTokenSharesOneWrappingCounter() {
        // Other tests may already have advanced the counter, so only the step of one between
        // consecutive tokens is checked. A non-empty key is used as given, while an empty key
        // draws from the counter like the two-argument form.
        int first = Integer.parseInt(new RequestToken(null, 0).getKey());
        assertEquals(first + 1, Integer.parseInt(new RequestToken(null, 0, "").getKey()));
        assertEquals("k", new RequestToken(null, 0, "k", null).getKey());
        // Spins until the counter hands out 32767; the next token wraps to 1.
        String key = "";
        while (!key.equals("32767")) key = new RequestToken(null, 0).getKey();
        assertEquals("1", new RequestToken(null, 0).getKey());
    }

    @Test
    void protocolStateQueues() {
        ProtocolState st = new ProtocolState();
        // Fields come out in the order they were added. Pending messages are ordered by the value
        // their lambda returns, highest first. Equal values keep insertion order, so after high is
        // removed, low comes before low2.
        st.addField(3);
        st.addField(4);
        assertEquals(3, st.peekField());
        QueuedMessage low = () -> 1, high = () -> 5, low2 = () -> 1;
        st.addPending(low);
        st.addPending(high);
        st.addPending(low2);
        assertSame(high, st.peekPending());
        st.removePending();
        assertSame(low, st.peekPending());
    }

    @Test
    void pendingCallDispatchesUnderTheSinkLock() {
        List<String> calls = new ArrayList<>();
        // onText asserts that the calling thread holds the sink's monitor, so dispatch must
        // synchronize on the sink before calling it.
        Sink sink = new Sink() {
            void onRange(int index, int r, int c, int len) { calls.add("range"); }
            void onEntry(int aux, String name, int size, byte[] data, boolean first, boolean last) { calls.add("entry"); }
            void onPath(String path, int off, int len) { calls.add("path"); }
            void onText(String text, int len) { assertTrue(Thread.holdsLock(this)); calls.add(text + len); }
            void onEntryUpdate(int aux, String name, int size, byte[] data, boolean first, boolean last) { calls.add("update"); }
        };
        PendingCall call = new PendingCall(sink);
        call.setText("x", 1);
        // The second dispatch records nothing, so dispatching consumes the stored text call and
        // leaves the call empty.
        call.dispatch();
        call.dispatch();
        assertEquals(List.of("x1"), calls);
        assertTrue(call.isEmpty());
    }

    @Test
    void eventAdaptersForwardToTheirOwner() {
        List<Object> got = new ArrayList<>();
        // The owner receives c1, true, 42 widened to long, the cursor's row for id 7, and an empty
        // message.
        CursorEventHandler h = new CursorEventHandler((conn, single, execId, row, msg) -> got.addAll(List.of(conn, single, execId, row, msg)));
        h.setCursor(new ResultCursor() {
            public boolean isClosed() { return false; }
            public Object getRow(long rowId) { return "row" + rowId; }
        });
        h.onExecute("c1", "select 1", 1, 7, 9, 42, "", "", "", 0);
        assertEquals(List.of("c1", true, 42L, "row7", ""), got);
        got.clear();
        // Of the ten arguments, the owner sees a as the name, 10 widened to long and v as the
        // value, plus true and an empty string.
        ConnectionEventListener l = new ConnectionEventListener((name, dir, size, value, extra) -> got.addAll(List.of(name, dir, size, value, extra)));
        l.onEntry("s", "a", "/p", "", 1, "g", "v", 10, "raw", true);
        assertEquals(List.of("a", true, 10L, "v", ""), got);
    }

    @Test
    void documentLoaderLoadsStepsAndRebases() {
        List<Event> events = new ArrayList<>();
        // Each loadDocument replaces the records instead of adding to them, and the two loads emit
        // five events in total. A failed tryLoad returns false and keeps the earlier records.
        // drainLoad, run after clearSession, keeps one record per line.
        DocumentLoader d = new DocumentLoader(null, null, events::add);
        d.loadDocument("a=1\nb=2");
        d.loadDocument("c=3");
        assertEquals(List.of(List.of("c=3")), d.getRecords());
        assertEquals(5, events.size());
        assertFalse(d.tryLoad("a=1\nnot a record"));
        assertEquals(List.of(List.of("c=3")), d.getRecords());
        d.clearSession("s");
        d.drainLoad("x=1\ny=2");
        assertEquals(List.of(List.of("x=1"), List.of("y=2")), d.getRecords());
        // After rebaseEntry moves the stored entry from root/old to root/new, loading the new name
        // yields its record and loading the old name throws DecodeException.
        d.store("root/old", "n=1");
        d.rebaseEntry("root/old", "new");
        d.loadDocument("root/new");
        assertEquals(List.of(List.of("n=1")), d.getRecords());
        assertThrows(DecodeException.class, () -> d.loadDocument("root/old"));
    }

    @Test
    void rowCounterCounts() {
        RowCounter c = new RowCounter();
        for (int i = 0; i < 3; i++) c.onRow(i, "k", 0, "", "", "", "", 0, 0, 0);
        assertEquals(3, c.getCount());
    }

    @Test
    void workerPoolRunsJobsAndReportsThem() throws Exception {
        // Four jobs run on two workers, and the latch counts only finish callbacks. The five
        // entries show that the job that throws is reported both as failed and as finished.
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(4);
        WorkerListener listener = new WorkerListener() {
            public void onWorkerStarted(TaskContext w) { }
            public void onWorkerRunning(TaskContext w) { }
            public void onWorkerExited(TaskContext w) { }
            public void onJobStarted(TaskContext w, Job job) { }
            public void onJobFinished(TaskContext w, Job job) { seen.add("end " + job.getName()); done.countDown(); }
            public void onJobFailed(TaskContext w, Job job, Exception e) { seen.add("failed " + e.getMessage()); }
        };
        WorkerPool pool = new WorkerPool(listener, 2);
        for (int i = 0; i < 4; i++) {
            String name = "j" + i;
            pool.submit(new Job() {
                public String getName() { return name; }
                public void execute(TaskContext ctx) throws Exception {
                    ctx.setResult(name);
                    if (name.equals("j3")) throw new Exception("boom");
                }
            });
        }
        assertTrue(done.await(10, TimeUnit.SECONDS));
        pool.shutdown();
        assertEquals(5, seen.size());
        assertTrue(seen.containsAll(List.of("end j0", "end j1", "end j2", "end j3", "failed boom")));
        // Nothing is left queued once all jobs are done and the pool is shut down.
        assertEquals(0, pool.pendingCount());

        // an idle worker that is interrupted keeps serving the queue
        WorkerPool one = new WorkerPool(listener, 1);
        Thread[] worker = new Thread[1];
        CountDownLatch ran = new CountDownLatch(2);
        Job job = new Job() {
            public String getName() { return "w"; }
            public void execute(TaskContext ctx) { worker[0] = Thread.currentThread(); ran.countDown(); }
        };
        one.submit(job);
        while (ran.getCount() == 2) Thread.sleep(10);
        // join waits at most 500 ms for the interrupted worker to react. The second submission
        // must still run before the latch times out.
        worker[0].interrupt();
        worker[0].join(500);
        one.submit(job);
        assertTrue(ran.await(10, TimeUnit.SECONDS));
        one.shutdown();
    }
}
