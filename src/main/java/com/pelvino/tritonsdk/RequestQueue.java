/*
 * Runs one background dispatcher thread that takes HttpRequests from a shared list. While parallel
 * is true, each request runs on its own worker thread, with up to five at once; otherwise it runs
 * inline. The queue list is both the lock and the wait/notify monitor: enqueue and finishing
 * workers notify it to wake the dispatcher. Requests that share a serialKey run one at a time, and
 * busyKeys tracks each key until processRequest finishes. Outcomes go to the StatusCallback and
 * are dropped while none is set.
 */
package com.pelvino.tritonsdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

class RequestQueue extends Thread {

	private static final String TAG = "ai";
	private StatusCallback callback;
	/**
	 * The singleton dispatcher. getInstance returns null until ensureStarted has run once.
	 */
	private static RequestQueue instance;
	private boolean stopped = false;
	private List< HttpRequest > queue = new ArrayList< HttpRequest >();
	private List< String > activeIds = new ArrayList< String >();
	private HttpRequest currentRequest = new HttpRequest( "", RequestType.None, HttpConstants.HttpMethod.GET, "" );
	private List< String > busyKeys = new ArrayList< String >();
	private boolean parallel = true;
	private final int maxThreads = 5;
	private int activeThreads = 0;
	public static RequestQueue getInstance() {
		return instance;
	}

	/**
	 * A dispatcher thread that has died is discarded, and a fresh one is created and started in
	 * its place.
	 */
	public static void ensureStarted() {
		if( instance != null ) {
			if( !instance.isAlive() ) {
				instance = null;
			}
		}
		if( instance == null ) {
			instance = new RequestQueue();
			instance.start();
		}
	}
	
	private RequestQueue() {
	}

	public void setCallback( StatusCallback callback ) {
		this.callback = callback;
	}

	/**
	 * A GET_ALL_CONTACTS or SYNC_ALL_CONTACTS request is rejected, with false returned, while
	 * another request of the same type is still waiting. Every other type is always queued.
	 */
	public boolean enqueue( HttpRequest request ) {
		boolean enqueued = true;
		synchronized( queue ) {
			// Only waiting entries are compared. A request of the same type that is already
			// running does not block a new one.
			for(HttpRequest existing : queue) {
				if( existing.type == request.type ) {
					switch( existing.type ) {
					case GET_ALL_CONTACTS:
					case SYNC_ALL_CONTACTS:
						enqueued = false;
						break;
					default:
						break;
					}
					if( !enqueued ) {
						break;
					}
				}
			}
			if( enqueued ) {
				queue.add( request );
				request.queued = true;
				// Wakes the dispatcher if it is blocked in queue.wait().
				queue.notify();
			}
		}
		return enqueued;
	}

	public void run() {
		try {
			while( !stopped ) {
				HttpRequest nextRequest = null;
				boolean proceed = true;
				synchronized( queue ) {
					if( queue.size() != 0 ) {
						// When five workers are busy, the dispatcher waits until a finishing
						// worker decrements activeThreads and notifies.
						if( !canStartThread() ) {
							proceed = false;
						} else {
							int queueSize = queue.size();
							nextRequest = queue.get( 0 );
							// Takes the first entry whose serialKey is null or not busy. For
							// example, with queue [A(key k), B(no key)] and k busy, B runs first
							// and A keeps its place. If every entry holds a busy key, the
							// dispatcher waits.
							if( busyKeys.size() != 0 ) {
								// skip requests whose key is still being processed
								boolean found = false;
								for( int i = 0; i < queue.size(); i++ ) {
									HttpRequest request = queue.get( i );
									String requestKey = request.serialKey;
									if( requestKey != null ) {
										if( !busyKeys.contains( requestKey ) ) {
											busyKeys.add( requestKey );
											nextRequest = queue.remove( i );
											found = true;
											break;
										}
									} else {
										nextRequest = queue.remove( i );
										found = true;
										break;
									}
								}
								if( !found ) {
									proceed = false;
								}
							} else {
								// With no busy keys, the head of the queue is always taken, and
								// its key is marked busy first.
								if( nextRequest.serialKey != null ) {
									busyKeys.add( nextRequest.serialKey );
								}
								queue.remove( 0 );
							}
						}
					} else {
						proceed = false;
					}
					if( !proceed ) {
						// Waiting releases the queue lock until enqueue or a finishing worker
						// calls notify.
						queue.wait();
					}
				}
				if( proceed && nextRequest != null ) {
					// A request without a payload is reported as failed with status -1 and never
					// sent.
					if( !nextRequest.hasPayload() ) {
						if( callback != null ) {
							callback.onStatus( nextRequest, false, -1, "", "" );
						}
					} else if( parallel ) {
						synchronized( queue ) {
							// The count is changed under the queue lock because canStartThread
							// reads it under that same lock.
							activeThreads++;
						}
						synchronized( activeIds ) {
							if( activeThreads > 1 ) {
								String activeStr = "" + activeIds;
							}
							activeIds.add( nextRequest.id );
						}
						new RequestWorker( nextRequest ).start();
					} else {
						processRequest( nextRequest );
					}
				}
			}
		} catch( Exception e ) {
			
		}
	}
	
	/**
	 * After processing, a worker drops its id, decrements activeThreads and notifies so that the
	 * dispatcher can start the next request.
	 */
	private class RequestWorker extends Thread {
		HttpRequest request;
		private RequestWorker( HttpRequest request ) {
			this.request = request;
		}
		public void run() {
			processRequest( request );
			synchronized( activeIds ) {
				activeIds.remove( request.id );
			}
			
			synchronized( queue ) {
				activeThreads--;
				queue.notify();
			}
		}
	}
	
	private boolean canStartThread() {
		boolean canStart = true;
		if( parallel ) {
			if( maxThreads <= activeThreads ) {
				canStart = false;
			}
		}
		return canStart;
	}
	
	/**
	 * Repeats the request until it gets a 2xx or 3xx status or runs out of retries, then reports
	 * the last attempt. A failed isValid spends connRetries, and a status outside 200–399 spends
	 * statusRetries. For example, statusRetries 3 with every attempt returning 500 allows 3
	 * attempts, counting 2, 1, 0, and then stops. If stopped is already set, nothing is sent and
	 * the callback gets status -1 with an empty URL and body.
	 */
	private void processRequest( HttpRequest request ) {
		request.startTime = System.currentTimeMillis();
		// currentRequest holds a copy of the request most recently started. With parallel workers,
		// this is whichever one began last.
		currentRequest = new HttpRequest( request );
		currentRequest.startTime = request.startTime;
		int connRetries = request.connectRetries, statusRetries = request.statusRetries;
		boolean success = false;
		BaseHttpRequest lastRequest = null;
		while( !stopped ) {
			BaseHttpRequest httpRequest = null;
			
			if( request.baseUrl.toLowerCase().startsWith( "https://" ) ) {
				httpRequest = new HttpsTransport();
			} else {
				httpRequest = new HttpTransport();
			}
			if( !TextUtils.isEmpty( request.payload ) ) {
				httpRequest.appendRequestBody( request.payload );
			}
			// The result of isValid is taken as the connection outcome. A true result with a bad
			// status is still reported as success = true.
			success = httpRequest.isValid( request );
			request.elapsed = ( System.currentTimeMillis() - request.startTime );
			lastRequest = httpRequest;
			if( success ) {
				if( httpRequest.getStatusCode() < 200 || httpRequest.getStatusCode() >= 400 ) {
					// Status retries continue while the queue is empty or at most 10 s have passed
					// since the first attempt. With requests waiting, a later failure ends the
					// loop at once.
					if( queue.size() == 0 || request.elapsed <= 10000 ) {
						statusRetries--;
						if( statusRetries < 1 ) {
							break;
						}
					} else {
						break;
					}
				} else {
					if( request.logTraffic ) {
						request.multiHeaders = httpRequest.getHeaders();
					}
					break;
				}
			} else {
				// Connection retries follow the same rule with a 5 s limit.
				if( queue.size() == 0 || request.elapsed <= 5000 ) {
					connRetries--;
					if( connRetries < 1 ) {
						break;
					}
				} else {
					break;
				}
			}
		}
		if( callback != null ) {
			callback.onStatus( request, success,
				lastRequest != null ? lastRequest.getStatusCode() : -1,
				lastRequest != null ? lastRequest.getUrl() : "",
				lastRequest != null ? lastRequest.getResponseBody() : ""
			);
		}
		// The key is freed only after the callback, so the next request with this key cannot start
		// before the result is handed over.
		if( request.serialKey != null ) {
			synchronized( queue ) {
				busyKeys.remove( request.serialKey );
			}
		}
	}
}
