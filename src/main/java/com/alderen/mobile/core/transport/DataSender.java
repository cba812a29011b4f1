/*
 * Turns grouped event batches into JSON packets, encrypts and compresses each one, and sends it as
 * a query parameter of an HTTP request to the dispatch URL. getPriority drains ConfigManager's
 * pending map, sendRealTimeCached sends a grouped real-time queue, and sendRealTime sends a single
 * event. All three find the target through getDispatchUrl and post through postData, which may
 * retry once. buildPackages halves a batch range again and again until each packet fits
 * MAX_PACKAGE_LENGTH. The eventIds each packet carries decide what is removed from the pending
 * store or re-queued by saveToDatabase.
 */
package com.alderen.mobile.core.transport;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.b.a.a.queue.Batch;
import com.b.a.a.queue.ConfigManager;
import com.b.a.a.queue.Event;
import com.b.a.a.queue.EventKey;
import com.b.a.a.queue.EventPriority;
import com.b.a.a.queue.Prioritized;
import com.alderen.mobile.agent.Configurator;
import com.alderen.mobile.agent.EventProducer;
import com.agent.util.AesCipher;
import com.agent.util.AgentLog;
import com.agent.util.Compressor;
import com.agent.util.HttpUtil;
import com.agent.util.StackTraces;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class DataSender implements Prioritized {

    @SuppressWarnings("ConstantConditions")
    @Override
    public int getPriority() {
        AgentLog.debug("UBTMobileAgent-SendDataState", "start send data");
        // Without a dispatch URL nothing is sent and the pending data is left in place for a later
        // pass.
        final String tomcatUrl = getDispatchUrl();

        if (TextUtils.isEmpty(tomcatUrl)) {
            return EventPriority.SEND_DONE;
        }

        // Each key's batches are packed separately, so one packet only holds records of a single
        // category and action.
        final Set<Entry<EventKey, List<Batch>>> batchedData = ConfigManager.getInstance().getPending().entrySet();

        for (Entry<EventKey, List<Batch>> dataEntry : batchedData) {
            final EventKey key = dataEntry.getKey();
            final List<Batch> batches = dataEntry.getValue();
            final long jsonSTime = System.currentTimeMillis();
            // An empty batch list gives endPos -1, so buildPackages returns no packets for that
            // key.
            List<DispatchPacket> buildPackages = buildPackages(key, batches, 0, batches.size() - 1);

            final long jsonETime = System.currentTimeMillis();
            AgentLog.debug("UBTMobileAgent-SendDataState", "json cost:" + (jsonETime - jsonSTime));

            for (DispatchPacket packet : buildPackages) {
                if (packet.status == PackageStatus.OK) {
                    String body = null;
                    try {
                        // The payload is encrypted first and the ciphertext is then compressed;
                        // the resulting string is what postData puts into the URL.
                        final byte[] secretBytes = AesCipher.encrypt(packet.payload.getBytes());
                        final long compressSTime = System.currentTimeMillis();
                        body = Compressor.getInstance().compress(secretBytes);
                        final long compressETime = System.currentTimeMillis();
                        AgentLog.debug("UBTMobileAgent-SendDataState", "compress cost:" + (compressETime - compressSTime));
                    } catch (Throwable throwable) {
                        AgentLog.logError("UBTMobileAgent-SendDataState", "compress or encrypt error!" + StackTraces.stackTraceToString(throwable));
                        // A packet that cannot be encoded is dropped from pending rather than kept
                        // for another attempt.
                        ConfigManager.getInstance().removePending(key, packet.eventIds);
                    }

                    // Any other status, including the 0 postData returns on an exception, leaves
                    // the packet's events pending for the next run.
                    if (body != null) {
                        int returnCode = postData(tomcatUrl, body);
                        // 414 (Request-URI Too Long) is removed from the pending data as well
                        if (isSuccessCode(returnCode) || returnCode == HttpURLConnection.HTTP_REQ_TOO_LONG) {
                            ConfigManager.getInstance().removePending(key, packet.eventIds);
                        }
                    }
                } else {
                    ConfigManager.getInstance().removePending(key, packet.eventIds);
                }
            }
        }

        // SEND_DONE is returned whether or not anything was posted.
        return EventPriority.SEND_DONE;
    }

    public int postData(String server, String data) {
        final long timeStart = System.currentTimeMillis();
        String url;
        try {
            // The encoded body travels in the d parameter and t carries the current time in
            // milliseconds; because the data sits in the URL, a long body can draw a 414.
            url = server + "?ac=p&d=" + data + "&t=" + System.currentTimeMillis();
            int returnCode = HttpUtil.getResponseCode(url);
            // shouldRetry allows exactly one more attempt and the second code is returned as is,
            // e.g. 503 then 200 yields 200, while 503 twice yields 503.
            if (shouldRetry(returnCode)) {
                // If Need Retry
                returnCode = HttpUtil.getResponseCode(url);
            }
            return returnCode;
        } catch (Throwable throwable1) {
            AgentLog.debug("UBTMobileAgent-SendDataState", StackTraces.stackTraceToString(throwable1));
            // 0 is outside 200..299, so every caller treats an exception here as a failed send.
            return 0;
        } finally {
            final long timeEnd = System.currentTimeMillis();
            final long oprCost = timeEnd - timeStart;
            AgentLog.debug("UBTMobileAgent-SendDataState", "try send data cost:" + oprCost);
        }
    }

    @SuppressWarnings({"ConstantConditions"})
    public DispatchPacket buildPackage(EventKey key, List<Batch> batches, int startPos, int endPos) {
        DispatchPacket packet = null;
        // An empty range returns null, which buildPackages skips.
        if (startPos <= endPos) {
            packet = new DispatchPacket();
            // The payload is a three-element JSON array: [category, action], the key's params, and
            // a list with one entry for each batch's events.
            List<Object> payload = new ArrayList<Object>();

            List<String> columns = new ArrayList<String>();
            payload.add(columns);
            columns.add(key.getCategory());
            columns.add(key.getAction());

            payload.add(key.getParams());

            List<Object> values = new ArrayList<Object>();
            payload.add(values);

            for (int i = startPos; i <= endPos; i++) {
                Batch batch = batches.get(i);
                values.add(batch.getEvents());
                // eventIds lines up with the batches in the range, one sequence per batch, so
                // callers can remove or re-queue exactly the records in this packet.
                packet.eventIds.add(batch.getSequence());
            }

            // DisableCircularReferenceDetect makes fastjson write repeated objects out in full
            // instead of as $ref references.
            packet.payload = JSON.toJSONString(payload, SerializerFeature.DisableCircularReferenceDetect);

            // A single oversized record is still sent; larger ranges are split by buildPackages
            if (packet.payload.length() > EventPriority.MAX_PACKAGE_LENGTH.intValue()) {
                if (startPos == endPos) {
                    packet.status = PackageStatus.OK;
                    AgentLog.warn("UBTMobileAgent-SendDataState", "pkg is too long:" + packet.payload);
                } else {
                    packet.status = PackageStatus.FAIL;
                    // Clearing eventIds means nothing is removed for a FAIL packet; buildPackages
                    // splits the range and the halves carry the ids instead.
                    packet.eventIds.clear();
                }
            } else {
                packet.status = PackageStatus.OK;
            }
        }
        return packet;
    }

    /**
     * Re-queues the entries of pendingList whose indexes appear in ids, using the key's category
     * and action and that category's ttl. Every id must be an Integer within pendingList's bounds.
     */
    public void saveToDatabase(EventKey k, List ids, List pendingList) {
        String category = k.getCategory();
        String action = k.getAction();
        long ttl = ConfigManager.getInstance().getTtl(category);
        List values = new ArrayList();
        for (int i = 0; i < ids.size(); i++) {
            int j = (Integer) ids.get(i);
            values.add(pendingList.get(j));
        }
        EventProducer.getInstance().addEvents(category, (short) 99, action, ttl, values);
    }

    public boolean isSuccessCode(int returnCode) {
        boolean success = false;
        // Only 2xx counts as success; other codes are logged at info level, so a 414 is logged
        // here even where a caller accepts it.
        if (returnCode >= 200 && returnCode < 300) {
            success = true;
        } else {
            AgentLog.info("UBTMobileAgent-SendDataState", "HttpURLConnection upload responseCode: " + returnCode);
        }
        return success;
    }

    public boolean sendRealTime(Event event) {
        boolean sentResult = false;
        String tomcatUrl = getDispatchUrl();
        // With no dispatch URL the method returns false without building anything.
        if (!TextUtils.isEmpty(tomcatUrl)) {

            DispatchPacket packet = new DispatchPacket();
            List<Object> payload = new ArrayList<Object>();

            List<String> columns = new ArrayList<String>();
            payload.add(columns);
            EventKey key = event.getKey();
            columns.add(key.getCategory());
            columns.add(key.getAction());

            payload.add(key.getParams());
            List<Object> values = new ArrayList<Object>();
            payload.add(values);
            Batch batch = event.getBatch();
            values.add(batch.getEvents());

            packet.payload = JSON.toJSONString(payload, SerializerFeature.DisableCircularReferenceDetect);

            // Unlike the batched path, an oversized single event only draws a warning and is still
            // sent unsplit.
            if (packet.payload.length() > EventPriority.MAX_PACKAGE_LENGTH.intValue()) {
                AgentLog.warn("UBTMobileAgent-SendDataState", "RealTimeSend pkg is too long:" + packet.payload);
            }

            String body = null;
            try {
                final byte[] secretBytes = AesCipher.encrypt(packet.payload.getBytes());
                final long compressSTime = System.currentTimeMillis();
                body = Compressor.getInstance().compress(secretBytes);
                final long compressETime = System.currentTimeMillis();
                AgentLog.debug("UBTMobileAgent-SendDataState", "RealTimeSend compress cost:" + (compressETime - compressSTime));
            } catch (Throwable throwable) {
                AgentLog.logError("UBTMobileAgent-SendDataState", "RealTimeSend compress or encrypt error!" + StackTraces.stackTraceToString(throwable));
            }

            if (body != null) {
                int returnCode = postData(tomcatUrl, body);
                // Only a 2xx after postData's possible retry gives true; on failure the event is
                // not stored here.
                if (isSuccessCode(returnCode)) {
                    sentResult = true;
                } else {
                    sentResult = false;
                }
            } else {
                sentResult = false;
                AgentLog.logError("UBTMobileAgent-SendDataState", "After encrypt and compress, the data is null!");
            }
        }
        return sentResult;
    }

    public boolean sendRealTimeCached(Map groupedData, List queue) {
        AgentLog.debug("UBTMobileAgent-SendDataState", "RealTime Send Cache Data");
        boolean sentResult = false;
        final String tomcatUrl = getDispatchUrl();

        // An empty URL is the only case that returns false, and RealTimeSendService then re-queues
        // its whole queue.
        if (TextUtils.isEmpty(tomcatUrl)) {
            return sentResult;
        }

        final Set<Entry<EventKey, List<Batch>>> batchedData = groupedData.entrySet();

        for (Entry<EventKey, List<Batch>> dataEntry : batchedData) {
            final EventKey key = dataEntry.getKey();
            final List<Batch> batches = dataEntry.getValue();
            final long startJsonSTime = System.currentTimeMillis();

            List<DispatchPacket> buildPackages = buildPackages(key, batches, 0, batches.size() - 1);

            final long startJsonETime = System.currentTimeMillis();
            AgentLog.debug("UBTMobileAgent-SendDataState", "RealTimeSendCacheData json cost:" + (startJsonETime - startJsonSTime));

            for (DispatchPacket packet : buildPackages) {
                if (packet.status == PackageStatus.OK) {
                    String body = null;
                    try {
                        final byte[] secretBytes = AesCipher.encrypt(packet.payload.getBytes());
                        final long compressSTime = System.currentTimeMillis();
                        body = Compressor.getInstance().compress(secretBytes);
                        final long compressETime = System.currentTimeMillis();
                        AgentLog.debug("UBTMobileAgent-SendDataState", "RealTimeSendCacheData compress cost:" + (compressETime - compressSTime));

                    } catch (Throwable throwable) {
                        AgentLog.logError("UBTMobileAgent-SendDataState", "RealTimeSendCacheData compress or encrypt error!" + StackTraces.stackTraceToString(throwable));
                        // A packet that fails encryption or compression is skipped and not saved
                        // to the database.
                        continue;
                    }

                    if (body != null) {
                        int returnCode = postData(tomcatUrl, body);
                        // A 414 is discarded, while any other non-2xx code, including 0 from an
                        // exception, re-queues the packet's events.
                        if (returnCode == HttpURLConnection.HTTP_REQ_TOO_LONG) {
                            AgentLog.info("UBTMobileAgent-SendDataState", "RealTimeSendCacheData sendData returnCode:" + returnCode + ", discard this data.");
                        } else if (!isSuccessCode(returnCode)) {
                            AgentLog.info("UBTMobileAgent-SendDataState", "RealTimeSendCacheData sendData returnCode:" + returnCode + ", save to DB.");
                            // saveToDatabase reads packet.eventIds as indexes into queue.
                            saveToDatabase(key, packet.eventIds, queue);
                        }
                    }
                } else {
                    AgentLog.info("UBTMobileAgent-SendDataState", "RealTimeSendCacheData package fail, so discard this data.");
                }
            }
        }
        // Reaching this point returns true even if some packets were discarded or re-queued.
        sentResult = true;
        return sentResult;
    }

    public String getDispatchUrl() {
        // The DISPATCH_URL setting comes first, Configurator's URL is the fallback, and an empty
        // string means neither is set.
        String tomcatUrl = ConfigManager.getInstance().getString("DISPATCH_URL", "");
        if (TextUtils.isEmpty(tomcatUrl)) {
            tomcatUrl = Configurator.getInstance().getUrl();
            if (TextUtils.isEmpty(tomcatUrl)) {
                tomcatUrl = "";
                AgentLog.logError("UBTMobileAgent-SendDataState", "Cannot Got DISPATCH_URL, And Default DISPATCH_URL is Empty.");
            }
        }
        return tomcatUrl;
    }

    public List buildPackages(EventKey key, List<Batch> batches, int startPos, int endPos) {
        List packets = new ArrayList();
        if (startPos <= endPos) {
            DispatchPacket buildPackage = buildPackage(key, batches, startPos, endPos);
            if (buildPackage != null) {
                if (buildPackage.status == PackageStatus.FAIL) {
                    // Example: if range 0..4 is too long, it splits at pivot 2 into 0..2 and 3..4;
                    // recursion stops at single batches, which buildPackage always marks OK.
                    int pivot = (startPos + endPos) / 2;
                    List left = buildPackages(key, batches, startPos, pivot);
                    List right = buildPackages(key, batches, pivot + 1, endPos);
                    packets.addAll(left);
                    packets.addAll(right);
                } else if (buildPackage.status == PackageStatus.OK) {
                    // Packets come out in batch order, left half before right half.
                    packets.add(buildPackage);
                }
            }
        }
        return packets;
    }

    public boolean shouldRetry(int returnCode) {
        boolean needRetry = false;
        // Any code outside 200..299 except 414 is retried, so 404 and 500 both get a second
        // attempt.
        if ((returnCode < 200 || returnCode >= 300) && returnCode != HttpURLConnection.HTTP_REQ_TOO_LONG) {
            needRetry = true;
            AgentLog.info("UBTMobileAgent-SendDataState", "Send Fail, Need Retry ToSendData. HTTP ResponseCode: " + returnCode);
        }
        return needRetry;
    }

}
