/*
 * Reads, inserts, updates, deletes and reorders rows of the area table over JDBC connections from
 * DbUtils, and each method closes its connection in a finally block. Each successful insert,
 * update or delete sends a byte 8 message through Helper's sender, and AreaCache listens for that
 * code and reloads. Display order is held in area_weight. The reorder methods renumber weights as
 * list positions and then write every row back, so one reorder can send many messages.
 */
package obtenia.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Logger;

import obtenia.util.Helper;

/** Table area management factory.
 */
public final class AreaFactory {
  private static Logger log = Logger.getLogger(AreaFactory.class.getName());

  /**
   * Read all rows from table area. 
   */
  public static ArrayList<AreaBean> selectAll() throws Exception {    
    String sql = null;
    Connection conn = null;
    Statement stmt  = null;
    ResultSet rset  = null;
    int r_index     = 0;
    try {
      ArrayList<AreaBean> list = new ArrayList<AreaBean>();    
      conn = DbUtils.getConnection();
      // Sorting by weight and then by key gives a fixed order even when weights tie, and the
      // reorder methods treat this order as positions.
      sql  = "select * from area order by area_weight,area_key";
      stmt = conn.createStatement(); 
      log.fine("sql="+sql);
      rset = stmt.executeQuery(sql);
      while (rset.next()) {
        list.add(new AreaBean(rset));
      }  
      return list;
    } catch(Exception ex) {
      log.severe("sql="+sql+" ex="+ex);
      // The exception is rethrown after logging, and the finally block still closes the result
      // set, statement and connection.
      throw ex;
    } finally {      
      DbUtils.closeConnection(rset,stmt,conn);
    }
  }
  
  
  /** Insert new or update existing area.
   ** Sends an area changed message  */
  public void writeArea(AreaBean data) throws Exception {
    Connection conn = DbUtils.getConnection();      
    try {     
      if (data.isNew()) {      
        boolean ok = data.insert(conn);
        if (ok) { 
          /* shift areas weight  */
          String sql = "update area set area_weight=area_weight+1 where area_weight>="+data.getAreaWeight()+" and area_key!="+data.getAreaKey();
          // After an insert, the other areas at or above the new weight move down one, so the new
          // row keeps its chosen slot. Example: inserting at weight 2 turns the old weights 2 and
          // 3 into 3 and 4.
          DbUtils.genericUpdate(conn, sql);
          fireListeners();
        }
      } else {
        boolean ok = data.update(conn);
        if (ok) {
          fireListeners();
        }
      }
      } catch (Exception ex) {
        log.severe ("ex="+ex);
        throw ex;
      } finally {
        DbUtils.closeConnection(null,null,conn);
      }
  }

  /** Remove one or more areas from database.
   ** Sends a table changed message as well.  */
  public void remove_area_list(ArrayList<AreaBean> list) throws Exception {
    Connection conn = DbUtils.getConnection();         
    try {
      for (AreaBean ai : list) {        
        ai.delete(conn);
      }      
      fireListeners();
    } catch (Exception ex) {
      log.severe ("ex="+ex);
      throw ex;
    } finally  {
      DbUtils.closeConnection(null,null,conn);
    }
  }

  
  /** Return next sequence value, restarting from 1 when it exceeds max_seq */
  public Integer getNextSequence(AreaBean area, int max_seq) throws Exception {
    Connection conn  = DbUtils.getConnection();         
    try {
      int ret = area.getNextSequence(conn); 
      // When the counter passes max_seq it is reset to 1 and read again, so the caller never sees
      // a value above max_seq from the first read.
      if (ret > max_seq) {
        area.resetSequence(conn,1);
        ret = area.getNextSequence(conn);
      }
      return ret;
    } catch (Exception ex2) {
      log.severe ("ex="+ex2);
      throw ex2;   
    } finally  {
      DbUtils.closeConnection(null,null,conn);                       
    }  
  }
  
  /** Reset area sequence counter */
  public void resetSequence(AreaBean area, int value) throws Exception {
    Connection conn  = DbUtils.getConnection();
    try {   
      area.resetSequence(conn,value);
    } catch (Exception ex2) {
      log.severe ("ex="+ex2);
      throw ex2;
    } finally {
      DbUtils.closeConnection(null,null,conn);                          
    }  
  }
  
  public void fireListeners() throws Exception {
    // Code 8 is the code AreaCache registers for, so each call makes the cache reload the whole
    // table.
    Helper.singleton().sender.sendMessage((byte) 8, "area table changed");
  }

  /* multiple weight update - helper method */
    public void reweight_areas(int offset, Integer[] selected) throws Exception {
        // Each selected key gets its own fresh read and renumbering, so later moves see the result
        // of earlier ones.
        for (Integer sel : selected) {            
            reweight_one(offset,sel);
        }        
    }

     /** given offset, reposition areas in this direction  */
    private void reweight_one(int offset, Integer sel) throws Exception {
        // Positions 0 to n-1 from the sorted read replace the stored weights, and the selected
        // area then swaps with the one offset steps away. Example: offset -1 at position 3 swaps
        // with position 2. If the target is out of range or the key is absent, only the renumbered
        // weights are written.
        ArrayList<AreaBean> list = this.selectAll();
        int selpos = -1;
        for (int i=0; i<list.size(); i++) {
            AreaBean area = list.get(i);
            area.setAreaWeight(i);
            if (area.getAreaKey().equals(sel)) {
                selpos = i;
            }
        }              
        if (selpos != -1) {            
            AreaBean ares = list.get(selpos);            
            int xpos = selpos + offset;            
            log.fine("swap xpos="+xpos+" selpos="+selpos);
            if (xpos>=0 && xpos<list.size()) {                
                AreaBean other = list.get(xpos);  
                ares.setAreaWeight(xpos);
                other.setAreaWeight(selpos);               
            }
        }
        // write all areas to database
        for (int i=0; i<list.size(); i++) {
            this.writeArea(list.get(i));
        }            
    }
    /** Move area move_this before area non_ident */
    public void move(Integer move_this, Integer non_ident) throws Exception {
        doMove(move_this, non_ident, 0);      
    }
    /** Move area move_this after area move_before */
    public void moveAfter(Integer move_this, Integer move_before) throws Exception {
        doMove(move_this, move_before, 1);
    }

    private void doMove(Integer move_this, Integer move_before, int i) throws Exception {
        ArrayList<AreaBean> list = selectAll();
        // The area is removed first, so the target's index comes from the shortened list, and i
        // adds 0 for before or 1 for after. Example: for A,B,C,D, moving D after A gives A,B,C, A
        // sits at 0, and D goes in at 1, giving A,D,B,C.
        AreaBean one_area = list.remove(getIndex(list,move_this).intValue());
        list.add(getIndex(list,move_before).intValue()+i,one_area);
        reweight_list(list);
        writeAreas(list);
    }

    private void writeAreas(ArrayList<AreaBean> list) throws Exception {
        for (AreaBean area : list) {
            writeArea(area);
        }
    }

    private Integer getIndex(ArrayList<AreaBean> list, Integer ident) throws Exception  {
        for (int i=0; i<list.size(); i++) {
            if (list.get(i).getAreaKey().equals(ident)) {
                return i;
            }
        }
        // An unknown key stops doMove before anything is written.
        throw new Exception("Area index not found");
    }

    private void reweight_list(ArrayList<AreaBean> list) {        
        for (int i=0; i<list.size(); i++) {
            AreaBean area = list.get(i);
            area.setAreaWeight(i);
        }
    }
    
}
