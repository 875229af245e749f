/*
 * Drives one HeightPIDComputer by hand: the @Before builds a timer thread for group "ruled", pulls
 * the private Swing Timer out by reflection, and each tick calls its listener directly, so one
 * call is one controller step with no waiting. Measured rates and errors are set by putting a
 * ScoreItemResult into MetricsCollectUtil.scoreMap. Batches go to an HttpServer on a loopback port
 * whose answers are steered by failuresLeft and slowness, and the system properties point the
 * sender at it.
 */
package com.miroren.jmeter.plugin.pid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.miroren.jmeter.plugin.HeightThroughputTimer;
import com.miroren.jmeter.plugin.HeightThroughputTimerTest;
import com.miroren.jmeter.plugin.common.DynamicContext;
import com.miroren.jmeter.plugin.pid.util.MetricsCollectUtil;
import com.miroren.jmeter.plugin.result.ScoreItemResult;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives one group's controller tick by tick, as its one-second timer would, and hands its
 * batches to a collection centre on this machine.
 */
public class HeightPIDComputerTest {
    private static final String GROUP = "ruled";
    /**
     * A thread-safe list, because the server's handler threads add to it while the test thread
     * reads it.
     */
    private static final List<String> posts = new CopyOnWriteArrayList<>();
    /**
     * How many of the next requests get a 500 before answers turn to 204; the handler counts it
     * down on each request.
     */
    private static volatile int failuresLeft;
    /**
     * Milliseconds the handler sleeps after recording a body and before answering.
     */
    private static volatile long slowness;
    private static HttpServer centre;
    private Timer ticker;

    @BeforeClass
    public static void startCentre() throws IOException {
        // Port 0 lets the system pick a free port, which is read back when the URL property is
        // built.
        centre = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        centre.createContext("/write", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            for (int b; (b = in.read()) != -1; ) {
                body.write(b);
            }
            // Recorded before the sleep, so a post is visible while its answer is still delayed.
            posts.add(new String(body.toByteArray(), StandardCharsets.UTF_8));
            try {
                Thread.sleep(slowness);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // Compares the value before the decrement: starting from 2 the answers are 500, 500,
            // then 204; below zero they stay 204.
            exchange.sendResponseHeaders(failuresLeft-- > 0 ? 500 : 204, -1);
            exchange.close();
        });
        centre.start();
        System.setProperty("__ENGINE_INFLUXDB_URL__", "http://127.0.0.1:" + centre.getAddress().getPort() + "/write");
        System.setProperty("__ENGINE_TASK_ID__", "task-7");
    }

    @AfterClass
    public static void stopCentre() {
        centre.stop(0);
    }

    @Before
    public void startController() throws Exception {
        // Both stores are static, so scores and targets from earlier tests would otherwise steer
        // this controller.
        MetricsCollectUtil.reset();
        DynamicContext.reset();
        HeightThroughputTimer timer = HeightThroughputTimerTest.startThread(GROUP, 600);
        // Stores the default target of 600 / 60 = 10, which tick then reads back as the starting
        // value.
        timer.getThroughput();
        Field field = HeightPIDComputer.class.getDeclaredField("timer");
        field.setAccessible(true);
        ticker = (Timer) field.get(new HeightPIDComputer(timer));
    }

    private void score(float tps, long count, long error) {
        ScoreItemResult result = new ScoreItemResult();
        result.setAvgTps(tps);
        result.setAvgRt(120);
        result.setCount(count);
        result.setError(error);
        // For example, 20 errors in 100 give 1 - 0.2 = 0.8.
        result.setSuccessRate(1 - (float) error / count);
        MetricsCollectUtil.scoreMap.put(GROUP, result);
    }

    private double tick(int times) {
        for (int i = 0; i < times; i++) {
            // Runs on the test thread with a null event, not on the Swing event thread.
            ticker.getActionListeners()[0].actionPerformed(null);
        }
        // The lookup without a default, so it returns 0 if no target has been stored.
        return DynamicContext.getTargetTps(GROUP);
    }

    @Test
    public void stepsOnlyWhileSteadyAndHoldsTheCeilingThatErrorsFix() {
        assertEquals("no score yet", 10, tick(20), 0);
        score(5, 100, 0);
        // 5 TPS lies outside 10 ± 10%, so even 20 ticks cause no step.
        assertEquals("out of band", 10, tick(20), 0);
        score(10, 100, 0);
        assertEquals(10, tick(15), 0);
        // The step comes exactly on the 16th steady tick and not on the 15th.
        assertEquals("16th steady tick", 23, tick(1), 0);
        assertEquals("pause after a change", 23, tick(40), 0);

        score(23, 100, 20);
        // 23 TPS with 80 of 100 successful gives 23 × 0.8 = 18.4, and the target drops to 18.
        assertEquals("successful share of 23 tps", 18, tick(1), 0);
        tick(40);
        score(18, 100, 0);
        // 18 TPS without errors is steady, yet the target stays at 18 for 40 ticks instead of
        // stepping up again.
        assertEquals("no step above the ceiling", 18, tick(40), 0);
    }

    /**
     * One tick's sample becomes a batch on the 5 s sender tick.
     */
    private void queueOneBatch() {
        score(10, 100, 0);
        tick(1);
        // Fires the static 5 s sender timer's listener directly, which turns the queued tick
        // samples into a batch.
        HeightPIDComputer.senderTimer.getActionListeners()[0].actionPerformed(null);
    }

    /**
     * One batch is queued and sent.
     */
    private void sendOneBatch(int expectedPosts) throws InterruptedException {
        posts.clear();
        queueOneBatch();
        HeightBackendSender.send();
        // Waits up to 100 × 100 ms for the expected posts; send is then called again before the
        // count is checked.
        for (int i = 0; i < 100 && posts.size() < expectedPosts; i++) {
            Thread.sleep(100);
        }
        HeightBackendSender.send();
        assertEquals(expectedPosts, posts.size());
    }

    @Test
    public void postsTheControllersSamplesAsJson() throws InterruptedException {
        failuresLeft = 0;
        sendOneBatch(1);
        JSONObject batch = JSON.parseObject(posts.get(0));
        assertEquals("height", batch.getString("measurement"));
        assertTrue(batch.getLongValue("time") > 0);
        List<JSONObject> tags = batch.getJSONArray("tag").toJavaList(JSONObject.class);
        List<JSONObject> fields = batch.getJSONArray("field").toJavaList(JSONObject.class);
        assertEquals(tags.size(), fields.size());
        // The last tag and the last field are read as a pair.
        JSONObject tag = tags.get(tags.size() - 1);
        JSONObject field = fields.get(fields.size() - 1);
        assertEquals("task-7", tag.getString("taskId"));
        assertEquals("all", tag.getString("transaction"));
        assertTrue(tag.getLongValue("eventTime") > 0);
        assertEquals(10f, field.getFloatValue("tps"), 0);
        assertEquals(120f, field.getFloatValue("rt"), 0);
        // The 10 stored from 600 / 60 in the @Before.
        assertEquals(10, field.getIntValue("target"));
        assertEquals(0, field.getIntValue("error"));
    }

    /**
     * While the sender's own timer waits on a slow centre, the Swing thread that ticks the
     * controllers stays free, and the next batch is queued at once.
     */
    @Test
    public void aSlowCentreHoldsUpNeitherTheSwingThreadNorTheNextBatch() throws Exception {
        posts.clear();
        failuresLeft = 0;
        slowness = 3000;
        queueOneBatch();
        // Once a body is recorded, the handler is sleeping on it, so the sender is now waiting on
        // the centre.
        for (int i = 0; i < 100 && posts.isEmpty(); i++) {
            Thread.sleep(100);
        }
        long started = System.currentTimeMillis();
        // Returns only after the Swing event thread has run an empty task, which shows that it is
        // free.
        SwingUtilities.invokeAndWait(() -> { });
        queueOneBatch();
        // Well under the 3 s the centre sleeps, so neither the event thread nor the queuing waited
        // on it.
        assertTrue(System.currentTimeMillis() - started < 1000);
        slowness = 0;
        HeightBackendSender.send();
        assertEquals(2, posts.size());
    }

    @Test
    public void retriesAFailedBatchThreeTimesThenDropsIt() throws InterruptedException {
        failuresLeft = 2;
        sendOneBatch(3);
        // The "time" values are removed before comparing, so the third post is shown to carry the
        // same samples as the first.
        assertEquals(posts.get(0).replaceAll("\"time\":\\d+", ""), posts.get(2).replaceAll("\"time\":\\d+", ""));
        failuresLeft = 10;
        // Ten failures outlast the attempts: one try plus three retries make 4 posts, and the
        // batch is then dropped.
        sendOneBatch(4);
    }
}
