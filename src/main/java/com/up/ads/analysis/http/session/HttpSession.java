/*
 * Queues DataRequests and sends them one batch at a time through handler, retrying failures and
 * pausing while the network is down. enqueueList wraps a list into a request, and addRequest
 * numbers it and schedules sendRunnable unless a run is active or already scheduled. sendRunnable
 * loops over the head of requestList, builds or reuses a payload, posts it through HttpPoster and
 * passes the outcome to onPostFinished, which removes finished or failed requests and notifies the
 * RequestCallback. busy, delayPending and waitingNetwork are shared by these paths, and
 * NetworkMonitor events call retry when sending stopped for lack of network.
 */
package com.up.ads.analysis.http.session;

import com.up.ads.analysis.upload.http.HttpSessionBase;
import com.beldedor.playablead.loader.network.NetworkListener;
import com.beldedor.playablead.loader.network.NetworkMonitor;
import com.up.ads.analysis.network.http.HttpPoster;
import com.up.ads.analysis.config.log.LogConfig;
import com.up.ads.analysis.util.Logger;

import java.util.List;

public class HttpSession extends HttpSessionBase<DataRequest> implements NetworkListener {
    private RequestCallback listener;
    private int requestSeq;
    private boolean waitingNetwork;

    /**
     * Registers with NetworkMonitor so onNetworkChanged can restart sending after a disconnect.
     */
    public HttpSession() {
        NetworkMonitor.getInstance().addListener(this);
    }

    /**
     * The sequence is bumped under the write lock, so the first request gets id 1. The flags are
     * copied before unlocking; when neither is set, delayPending is raised before posting, so a
     * second add before the run starts does not schedule sendRunnable twice.
     */
    private void addRequest(DataRequest request) {
        lockWrite();
        this.requestList.add(request);
        this.requestSeq++;
        request.requestId = this.requestSeq;
        boolean busy = this.busy;
        boolean delayPending = this.delayPending;
        unlockWrite();
        if (LogConfig.debug) {
            Logger.log("addRequest size: " + this.requestList.size());
        }
        if (busy || delayPending) {
            return;
        }
        this.delayPending = true;
        this.handler.postDelayed(this.sendRunnable, 50);
    }

    /**
     * Loops until requestList is empty or a failed send finds the network down; if the listener
     * reports no connection on entry, it only sets waitingNetwork so onNetworkChanged can call
     * retry later.
     */
    private Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            // Cleared as soon as the scheduled run starts; from the loop on, busy keeps addRequest
            // and retry from scheduling another run.
            HttpSession.this.delayPending = false;
            if (HttpSession.this.listener == null || HttpSession.this.listener.isNetworkConnected()) {
                HttpSession.this.waitingNetwork = false;
                boolean hasMore = true;
                while (hasMore) {
                    HttpSession.this.lockWrite();
                    HttpSession.this.busy = true;
                    DataRequest request = null;
                    int listSize = HttpSession.this.requestList.size();
                    if (LogConfig.debug) {
                        Logger.log("mTryExeHttpSendRequestRun list size: " + HttpSession.this.requestList.size());
                    }
                    if (listSize > 0) {
                        request = HttpSession.this.requestList.get(0);
                        hasMore = true;
                        if (LogConfig.debug) {
                            Logger.log("mTryExeHttpSendRequestRun request: " + request + "，geTryTimes: " + request.getTryTimes());
                        }
                        // Merge queued requests that have not started sending into the first one, up to 50 items.
                        if (request.items != null && request.getOffset() == 0 && request.items.size() < 50) {
                            // Only requests still at offset 0, none of whose items were built into
                            // a batch, are folded in. The size test runs before each addAll, so
                            // the head can pass 50: 40 items plus a 30-item request give 70.
                            int i = 1;
                            while (i < listSize && request.items.size() < 50) {
                                DataRequest nextReq = HttpSession.this.requestList.get(i);
                                if (nextReq.items != null && nextReq.getOffset() == 0) {
                                    // addAll grows the head's items list in place, and that is the
                                    // same list object passed to enqueueList for the head request.
                                    request.items.addAll(nextReq.items);
                                    HttpSession.this.requestList.remove(nextReq);
                                    listSize = HttpSession.this.requestList.size();
                                    // i is not advanced because removing nextReq shifts the
                                    // following request into index i.
                                    continue;
                                }
                                i++;
                            }
                        }
                    } else {
                        hasMore = false;
                        HttpSession.this.busy = false;
                    }
                    HttpSession.this.unlockWrite();
                    if (request != null && request.items != null) {
                        // A request with tryTimes above 0 resends its stored batch through
                        // getData; building anew would skip that batch, since buildPayload already
                        // moved offset past its items.
                        boolean isRetry = request.getTryTimes() > 0;
                        if (isRetry || request.hasPendingItems()) {
                            String data = null;
                            if (isRetry) {
                                data = request.getData();
                            } else {
                                data = request.resetAndBuild();
                            }
                            // Null data means nothing was built or stored for this request, so it
                            // is dropped.
                            if (data == null) {
                                HttpSession.this.lockWrite();
                                HttpSession.this.requestList.remove(request);
                                HttpSession.this.unlockWrite();
                            } else {
                                if (LogConfig.debug) {
                                    Logger.log("[Request-" + request.requestId + "-P" + request.getBatchIndex() + "]第" + (request.getTryTimes() + 1) + "次" + request.getItemCount() + "条发送数据的id列表：" + request.getIdList());
                                }
                                if (HttpPoster.post(data)) {
                                    // Counted on success and failure alike, so isExhausted bounds
                                    // every post of this request.
                                    request.recordSendAttempt();
                                    if (LogConfig.debug) {
                                        Logger.log("[Request-" + request.requestId + "-P" + request.getBatchIndex() + "]第" + (request.getTryTimes() + 1) + "次发送数据成功");
                                    }
                                    HttpSession.this.onPostFinished(request, true);
                                } else {
                                    request.recordSendAttempt();
                                    if (LogConfig.debug) {
                                        Logger.log("[Request-" + request.requestId + "-P" + request.getBatchIndex() + "]第" + (request.getTryTimes() + 1) + "次发送数据失败");
                                    }
                                    // Together with canRetry this allows at most three resends of
                                    // one batch, four posts in all, before onPostFinished(false)
                                    // gives up.
                                    if (request.canRetry() && !request.isExhausted()) {
                                        if (HttpSession.this.listener == null || HttpSession.this.listener.isNetworkConnected()) {
                                            request.incrementTryTimes();
                                            hasMore = true;
                                        } else {
                                            if (LogConfig.debug) {
                                                Logger.log("[Request-" + request.requestId + "-P" + request.getBatchIndex() + "]第" + (request.getTryTimes() + 1) + "网络未连接，中断发送");
                                            }
                                            // Raising tryTimes to at least 1 makes the next run
                                            // take the resend path through getData instead of
                                            // building the next batch and losing this one.
                                            if (request.getTryTimes() == 0) {
                                                request.incrementTryTimes();
                                            }
                                            hasMore = false;
                                            if (LogConfig.debug) {
                                                Logger.log("mTryExeHttpSendRequestRun failed request: " + request + "，geTryTimes: " + request.getTryTimes());
                                            }
                                            HttpSession.this.waitingNetwork = true;
                                        }
                                    } else {
                                        // Giving up removes the whole request, including items
                                        // past the current offset that were never posted.
                                        HttpSession.this.onPostFinished(request, false);
                                        if (HttpSession.this.listener == null || HttpSession.this.listener.isNetworkConnected()) {
                                            if (LogConfig.debug) {
                                                Logger.log("mTryExeHttpSendRequestRun give up current request，try to send other datas. ");
                                            }
                                            hasMore = true;
                                        } else {
                                            HttpSession.this.waitingNetwork = true;
                                            hasMore = false;
                                        }
                                    }
                                }
                            }
                        } else {
                            // Neither a retry nor pending items remain, so the request is fully
                            // sent and leaves the queue.
                            HttpSession.this.lockWrite();
                            HttpSession.this.requestList.remove(request);
                            HttpSession.this.unlockWrite();
                        }
                    }
                }
                // Requests added while busy was set are not scheduled on their own; the loop picks
                // them up when it rereads requestList.
                HttpSession.this.lockRead();
                HttpSession.this.busy = false;
                if (LogConfig.debug) {
                    Logger.log("HttpSession mTryExeHttpSendRequestRun 执行完成，剩余任务数：" + HttpSession.this.requestList.size());
                }
                HttpSession.this.unlockRead();
                return;
            }
            HttpSession.this.waitingNetwork = true;
            if (LogConfig.enabled) {
                Logger.log("mTryExeHttpSendRequestRun，网络未连接，停止发送，等待网络");
            }
        }
    };

    /**
     * On success tryTimes returns to 0 so the next batch is built fresh; the request stays queued
     * only if it succeeded and still has pending items.
     */
    private void onPostFinished(DataRequest currReq, boolean success) {
        if (LogConfig.debug) {
            Logger.log("doFinishAfterHttpPost success：" + success);
        }
        if (success) {
            currReq.resetTryTimes();
        }
        if (!success || !currReq.hasPendingItems()) {
            lockWrite();
            this.requestList.remove(currReq);
            unlockWrite();
        }
        if (this.listener != null) {
            if (LogConfig.debug) {
                Logger.log("doFinishAfterHttpPost call requestComplete");
            }
            this.listener.onRequestDone(currReq, success);
        }
    }

    /**
     * Same guard as addRequest: nothing is scheduled while a run is active or already pending.
     */
    public void retry(int delay) {
        lockRead();
        boolean busy = this.busy;
        boolean delayPending = this.delayPending;
        unlockRead();
        if (busy || delayPending) {
            if (LogConfig.debug) {
                Logger.log("doTryAgain 当前任务繁忙，busing：" + busy + "，existDelayTrying " + delayPending);
            }
            return;
        }
        this.delayPending = true;
        this.handler.postDelayed(this.sendRunnable, delay);
    }

    public void setListener(RequestCallback listener) {
        this.listener = listener;
    }

    public void enqueueList(List list) {
        if (list != null && list.size() > 0) {
            addRequest(new DataRequest(list));
        }
    }

    @Override
    public void onNetworkChanged(boolean connected, boolean isWifi) {
        if (LogConfig.debug) {
            Logger.log("ALYHttpSession onNetWorkChanged, connted: " + connected + ",iswifi: " + isWifi + ", waitnetwork: " + this.waitingNetwork);
        }
        // Only a session that stopped for lack of network restarts, after a delay of 100.
        if (connected && this.waitingNetwork) {
            this.waitingNetwork = false;
            retry(100);
        }
    }

    /**
     * Counts every request in requestList, including the head being sent, so two or more mean
     * busy.
     */
    public boolean isBusy() {
        return countQueued() >= 2;
    }

    /**
     * Reads the size without the lock, unlike countQueued, and treats a null list as empty.
     */
    public int getQueueSize() {
        if (this.requestList == null) {
            return 0;
        }
        return this.requestList.size();
    }

    public int countQueued() {
        lockRead();
        int ret = 0;
        if (this.requestList != null) {
            ret = this.requestList.size();
        }
        unlockRead();
        return ret;
    }
}
