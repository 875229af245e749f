/*
 * Delivers metric batches to a collection centre over HTTP. Producers call add to enqueue a
 * HeightRequestMetrics batch, and a background timer calls send to take one batch off the queue.
 * send passes the batch to writeAndSendMetrics, which serializes it to JSON, posts it with the
 * asynchronous Apache client and blocks until the response arrives. All requests share one static
 * HttpPost, and the lock lets only one send sequence at a time set its entity and execute it. The
 * static initializer must have built the client and timer before any batch can leave the queue.
 */
package com.miroren.jmeter.plugin.pid;

import com.alibaba.fastjson.JSONObject;
import com.miroren.jmeter.plugin.model.HeightRequestMetrics;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.nio.reactor.ConnectingIOReactor;
import org.apache.http.nio.reactor.IOReactorException;
import org.apache.http.util.EntityUtils;
import org.apache.jmeter.report.utils.MetricUtils;
import org.apache.jmeter.util.JMeterUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static sender. Nothing is set up unless the system property __ENGINE_INFLUXDB_URL__ is
 * non-empty; then a timer sends at most one queued batch every 5 s.
 */
public class HeightBackendSender {
    private static final Logger log = LoggerFactory.getLogger(HeightBackendSender.class);
    /**
     * Unbounded, so producers never block; batches pile up if they arrive faster than send removes
     * them.
     */
    private static LinkedBlockingQueue<HeightRequestMetrics> queue = new LinkedBlockingQueue();
    /**
     * send holds this for its whole poll-and-retry sequence, so two callers of send never swap the
     * entity of the shared httpRequest under each other.
     */
    private static Object lock = new Object();
    private static URL url;
    /**
     * One request object reused for every batch; writeAndSendMetrics replaces its entity before
     * each execute.
     */
    private static HttpPost httpRequest;
    private static CloseableHttpAsyncClient httpClient;
    private static Timer timer;
    private static Future<HttpResponse> lastRequest;

    static {
        // With the property unset, the queue still accepts batches, but no client or timer exists
        // to send them.
        String httpUrl = System.getProperty("__ENGINE_INFLUXDB_URL__", "");
        if (!httpUrl.isEmpty()) {
            try {
                // url is used afterwards only to rebuild httpRequest when it is null and to name
                // the target in error logs.
                url = new URL(httpUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            // One I/O thread with 10 s connect and socket timeouts, which bounds how long a
            // stalled connect or read keeps the blocking get() in writeAndSendMetrics waiting.
            IOReactorConfig ioReactorConfig = IOReactorConfig.custom()
                                                             .setIoThreadCount(1)
                                                             .setConnectTimeout(10000)
                                                             .setSoTimeout(10000)
                                                             .build();
            // Daemon threads, so that JMeter's JVM can exit when the test ends.
            ThreadFactory daemonThreads = r -> {
                Thread thread = new Thread(r, "HeightBackendSender");
                thread.setDaemon(true);
                return thread;
            };
            ConnectingIOReactor ioReactor = null;
            try {
                ioReactor = new DefaultConnectingIOReactor(ioReactorConfig, daemonThreads);
            } catch (IOReactorException e) {
                e.printStackTrace();
            }
            final PoolingNHttpClientConnectionManager connManager
                    = new PoolingNHttpClientConnectionManager(ioReactor);
            // At most two pooled connections; because send is serialized, normally only one
            // exchange is in flight.
            httpClient = HttpAsyncClientBuilder.create()
                                               .setConnectionManager(connManager)
                                               .setThreadFactory(daemonThreads)
                                               .setMaxConnPerRoute(2)
                                               .setMaxConnTotal(2)
                                               .setUserAgent("ApacheJMeter" + JMeterUtils.getJMeterVersion())
                                               .disableCookieManagement()
                                               .disableConnectionState()
                                               .build();
            httpRequest = new HttpPost(httpUrl);
            // The client is started before the timer is scheduled, so the first tick finds it
            // running.
            httpClient.start();
            // The timer has a daemon thread of its own, so a slow collection centre holds up
            // neither the Swing event thread nor the controllers' Swing timers.
            timer = new Timer("HeightBackendSender", true);
            // The first run comes 5 s after class initialization, then one run per 5 s period.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        send();
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }, 5000, 5000);
        }
    }

    /**
     * The queue is thread-safe, so adding never waits for an HTTP exchange that send() has in
     * progress.
     */
    public static void add(HeightRequestMetrics data) {
        queue.add(data);
    }

    /**
     * Makes up to four attempts for a batch: the first one, then up to three retries in the loop.
     * For example, if the first try fails and the second succeeds, count goes from 3 to 2 and the
     * loop breaks. After four failures the batch is dropped, because it has already been polled
     * off the queue.
     */
    public static void send() throws InterruptedException {
        synchronized (lock) {
            HeightRequestMetrics metrics = queue.poll();
            // An empty queue means no HTTP traffic this tick.
            if (Objects.isNull(metrics)) {
                return;
            }
            if (!writeAndSendMetrics(metrics)) {
                //失败，在尝试3次
                int count = 3;
                while (count > 0) {
                    count = count - 1;
                    if (writeAndSendMetrics(metrics)) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the response status passes MetricUtils.isSuccessCode. URI, execution
     * and interrupt failures are logged and return false, which makes send retry. The callback
     * only logs and does not affect the result.
     */
    public static boolean writeAndSendMetrics(HeightRequestMetrics metrics) {
        String sendData = "";
        try {
            // This is a fallback for a null request; a bad URI here is caught below as
            // URISyntaxException.
            if (httpRequest == null) {
                httpRequest = new HttpPost(url.toURI());
            }
            // Overwrites the time set when the batch was built, so each retry carries the time of
            // that attempt.
            metrics.setTime(System.currentTimeMillis());
            sendData = JSONObject.toJSONString(metrics);
            log.info("send data:" + sendData);
            httpRequest.setEntity(new StringEntity(sendData, ContentType.APPLICATION_JSON));
            MetricsSenderCallback callback = new MetricsSenderCallback(httpRequest, metrics);
            lastRequest = httpClient.execute(httpRequest, callback);
            // Blocks the calling thread until the exchange ends; transport failures surface here
            // as ExecutionException.
            HttpResponse response = lastRequest.get();
            int code = response.getStatusLine().getStatusCode();
            return MetricUtils.isSuccessCode(code);
        } catch (URISyntaxException e) {
            log.error(e.getMessage(), e);
        } catch (ExecutionException e) {
            log.error(e.getMessage(), e);
        } catch (InterruptedException e) {
            log.error(e.getMessage(), e);
        }
        return false;
    }

    /**
     * Runs on the client's threads when an exchange ends and only logs the outcome; the blocking
     * get() in writeAndSendMetrics decides success.
     */
    private static class MetricsSenderCallback implements FutureCallback<HttpResponse> {
        private HttpPost httpRequest;
        private HeightRequestMetrics metrics;

        public MetricsSenderCallback(HttpPost httpRequest, HeightRequestMetrics data) {
            this.httpRequest = httpRequest;
            metrics = data;
        }

        @Override
        public void completed(HttpResponse httpResponse) {
            int code = httpResponse.getStatusLine().getStatusCode();
            if (MetricUtils.isSuccessCode(code)) {
                // Each request carries exactly one batch, so the count is always 1.
                log.info("Success, number of metrics written: {}", 1);
            } else {
                // getBody reads the response entity so the collection centre's error text appears
                // in the log.
                log.error("Error writing metrics to Collection centre Url: {}, responseCode: {}, responseBody: {}",
                          url, code, getBody(httpResponse));
            }
        }

        @Override
        public void failed(Exception ex) {
            log.error("failed to send data to Collection centre server.", ex);
        }

        @Override
        public void cancelled() {
            log.warn("Request to Collection centre server was cancelled");
        }
    }

    /**
     * Obtain the response body from the {@link HttpResponse}. Returns an empty
     * string if the response or the response body is {@link null}.
     *
     * @param response {@link HttpResponse}, may be {@link null}.
     * @return The response body, empty string {@link String} if
     * HttpResponse is {@link null} or response body is {@link null}.
     */
    private static String getBody(HttpResponse response) {
        // A failure while reading the entity also yields the empty string, because the exception
        // is swallowed.
        String body = "";
        try {
            if (response != null && response.getEntity() != null) {
                body = EntityUtils.toString(response.getEntity());
            }
        } catch (Exception e) {
        }
        return body;
    }
}
