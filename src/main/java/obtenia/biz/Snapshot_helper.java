package obtenia.biz;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.logging.Logger;

import obtenia.util.Helper;

/**
 * Takes dated copies of the database directory under data_dir.
 */
public final class Snapshot_helper
{
  private static Logger log = Logger.getLogger(Snapshot_helper.class.getName());

  /**
   * Number of dated snapshots kept after each copy.
   */
  private static final int BACKUP_MAX_DB_DIR = 3;
  /**
   * Digits and a dash only, so snapshot names match "db-[\d-]+" and sort by time as text. Two
   * snapshots taken in the same second get the same name, and the directory copy then fails.
   */
  private static final SimpleDateFormat sdf_ts = new SimpleDateFormat("yyyyMMdd-HHmmss");

  public static final int JABA_BACKUP_MAX_FILES = 10;
  

  /**
   * Copia la directory del DB in una snapshot datata e mantiene solo le
   * snapshot più recenti.
   */
  public static void copia_directory_db() throws Exception
    {
    File data_dir = new File(Helper.singleton().obteniaCfg.data_dir);
    File db_src_file = new File(data_dir, "db");
    File db_dst_file = new File(data_dir, "db-" + sdf_ts.format(new Date()));

    log.info("copying " + db_src_file + " to " + db_dst_file);
    if (db_src_file.isDirectory()) {
      // Files.copy on a directory creates only an empty directory at the target. The entries are
      // copied one by one below, one level deep.
      Files.copy(db_src_file.toPath(), db_dst_file.toPath());

      String[] filelist = db_src_file.list();
      Arrays.sort(filelist);
      for (int i = 0; i < filelist.length; i++) {
        // salta i file temporanei e di lock
        if (filelist[i].matches(".*\\.(tmp|lck)")) {
          continue;
        }

        log.fine("copying " + filelist[i]);
        File db_src_file2 = new File(db_src_file, filelist[i]);
        File db_dst_file2 = new File(db_dst_file, filelist[i]);
        Files.copy(db_src_file2.toPath(), db_dst_file2.toPath());
      } // for dblist

      // elimina le snapshot più datate in eccesso
      filelist = data_dir.list();
      // Names sort oldest first, so the excess removed below is always the oldest.
      Arrays.sort(filelist);
      int delete_excess = 0;
      for (int i = 0; i < filelist.length; i++) {
        if (filelist[i].matches("db-[\\d-]+")) {
          delete_excess++;
        }
      } // for count filelist
      // Example: five snapshots, the new one included, give 5 - 3 = 2 to delete.
      delete_excess -= BACKUP_MAX_DB_DIR;

      for (int i = 0; i < filelist.length; i++) {
        if (filelist[i].matches("db-[\\d-]+") == false) {
          continue;
        }
        
        // The decrement comes before the check. With 2, the first two matches are deleted and the
        // third breaks out, leaving the newest three.
        delete_excess--;
        if (delete_excess < 0) {
          break;
        }

        log.info("delete " + filelist[i]);
        File todelete = new File(data_dir, filelist[i]);
        File[] todel_filelist = todelete.listFiles();

        // Files.delete refuses a non-empty directory, so its contents go first. Only plain files
        // one level down are handled.
        for (int i2 = 0; i2 < todel_filelist.length; i2++) {
          Files.delete(todel_filelist[i2].toPath());
        }
        
        Files.delete(todelete.toPath());
      } // for backup delete 

    } else {
      throw new Exception("DB directory not found db_src_file=" + db_src_file);
    }

  } // copia_directory_db()


  // ---[unused] ---------------------------------------------------------

  /**
   * Esporta il DB in un file XML nella directory di backup, eliminando i backup in eccesso.
   */
  private void db_xml_backup() throws Exception
    {
    String backup_path = Helper.singleton().obteniaCfg.data_dir + "/backup";
    File backup_file = new File(backup_path);

    if (backup_file.exists() == false) {
      log.info("dialog_backup mkdirs " + backup_file);
      backup_file.mkdirs();
    } // mkdirs per il backup
    
    
    // elimina i backup in eccesso (massimo 10 compreso il nuovo)
    String[] filelist = backup_file.list();
    Arrays.sort(filelist);
    // Makes room so the new export brings the total to 10: 12 files give 3 deletions, leaving 9
    // plus the new one. A file that cannot be deleted is skipped and not counted, so later names
    // are tried.
    int delete_excess = filelist.length - 10 + 1;
    
    for (int i = 0; i < filelist.length; i++) {
      if (delete_excess <= 0) {
        break;
      } // if 
      File tde = new File(backup_path, filelist[i]);
      boolean rc = tde.delete();
      if (rc == false) {
        continue;
      }
      log.info("dialog_backup " + i + " remove " + tde.getCanonicalPath());
      delete_excess--;
    } // for filelist
    

    // genera backup del DB
    SimpleDateFormat fsdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
    FileImpExp.exportFile(new File(backup_file, "backup-" + fsdf.format(new Date()) + ".obtenia.xml")
                          .getCanonicalPath(), true, true, true);
    
    return;
  } // db_xml_backup()



} // Snapshot_helper
