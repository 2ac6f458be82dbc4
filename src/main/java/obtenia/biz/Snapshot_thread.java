/*
 * Sleeps a fixed number of minutes, then copies the database directory through Snapshot_helper,
 * and repeats until stopped. Both control methods interrupt the sleep; stopping clears is_running
 * so the loop exits without copying.
 */
package obtenia.biz;

import java.util.logging.Logger;

public final class Snapshot_thread extends Thread
{
  private static Logger log = Logger.getLogger(Snapshot_thread.class.getName());

  int sleep_millis = 0;
  private volatile boolean is_running = false;
  private volatile boolean stop_requested = false;
  
  public Snapshot_thread(int minuti)
    {
    // Minutes become milliseconds, e.g. 15 gives 900000.
    sleep_millis = minuti * 60 * 1000;
    }

  public void run()
    {
    log.fine("*** Snapshot_thread start ***");
    is_running = true;

    while (is_running && !stop_requested) {
      try {
        log.info("Snapshot sleep " + sleep_millis/1000 + " seconds");
        sleep(sleep_millis);
      }
      catch (InterruptedException iex) {
        log.fine("wakeup iex=" + iex);
      }

      // A stop that interrupted the sleep skips the copy here.
      if (is_running == false) {
        break;
      } // if is_running

      // ---------------------
      try {
        Snapshot_helper.copia_directory_db();
      }
      catch (Exception ex) {
        // A failed snapshot is only logged, and the loop keeps running.
        log.severe("Snapshot_thread " + ex);
      }
        
    } // while is_running
        
    is_running = false;
    log.fine("*** Snapshot_thread killed ***");
  } // run()

  public void wakeup_and_stop()
    {
    stop_requested = true;
    if (is_running == true) {
      is_running = false;
      try { interrupt(); }
      catch (Exception ctt) {}
    }
    } // wakeup_and_stop()

  /**
   * forza un backup immediato
   */
  public void wakeup_and_make()
    {
    // is_running stays true, so the loop copies at once, then sleeps the full interval again.
    if (is_running == true) {
      try { interrupt(); }
      catch (Exception ctt) {}
    } // if is_running
    } // wakeup_and_make()
  
} // Snapshot_thread
