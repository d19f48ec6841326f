package com.elrero.agent.common;

/**
 * A semaphore class that lets a thread await an event, that potentially is being generated in 
 * another thread.  If the event is posted before waiting, waiting has no effect. 
 * <p>
 * Implementation note: synchronization is done on "this".
 *
 */
public class EventSemaphore {

  /**
   * Both flags are read and written only while holding the monitor of this.
   */
  private boolean bEventPosted;
  private boolean bWaiting;
  
  /**
   * Waits on the event to occur.  If the event occurred before, then this method returns immedietly.  
   * @param timeoutMs timeout in milliseconds
   * @return true without timeout expiring, false otherwise
   */
  public boolean waitForEvent(int timeoutMs) {
    boolean isEventPosted = true;
    synchronized (this) {
      if (!bEventPosted) {
        bWaiting = true;
        try {
          // A timeout of 0 waits with no limit, as Object.wait defines. Only one wait is made, so
          // on a timeout, interrupt or spurious wakeup the method returns bEventPosted as it
          // stands, which may be false.
          this.wait(timeoutMs);
          bWaiting = false;
        } catch (InterruptedException e) {
          bWaiting = false;
        }
        isEventPosted = bEventPosted;
      }
    }
    return isEventPosted;
  }
  
  /**
   * Waits on the event to occur.  If the event occurred before, then this method returns immedietly.  
   */

  public void waitForEvent() {
    waitForEvent(0);
  }

  /**
   * Sets the event posted.  A waiting thread is woken and future waits return immediately.  
   * If the event was already posted, this method has no effect.
   * 
   */
  public void postEvent() {
    synchronized (this) {
      if (!bEventPosted) {
        bEventPosted = true;
        if (bWaiting) {
          // notify wakes a single thread, and bWaiting is one flag, so one waiter at a time is
          // expected.
          this.notify();
        }
      }
    }
  }
  
  /**
   * Resets the state of the semaphore so that postEvent will cause an event to occur and waitForEvent
   * will wait.  It is a programming error to call reset while threads are waiting.
   */
  public void reset() {
    synchronized (this) {
      if (!bWaiting) {
        bEventPosted = false;
      } else {
        throw new IllegalStateException("reset called while waiting for an event");
      }
    }
  }

}
