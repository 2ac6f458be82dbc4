/*
 * Table model behind the operator dialog. It loads all users once, shows one row per user plus a
 * blank last row for adding one, and keeps edits in memory. Deletion is only a mark kept in
 * userDels, so marked rows stay visible with their box ticked until saveList runs. saveList first
 * checks that an unmarked user with profile 0 remains, and only then removes marked stored users
 * and writes all the others.
 */
package obtenia.gui;

import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

import obtenia.dao.UserBean;
import obtenia.dao.UserFactory;
import obtenia.util.I18n;

/**
 * Model finestra anagrafica UtentiBean.
 */
public final class UserListModel extends AbstractTableModel {
    /**
	 * Logging
	 */
	private static Logger log = Logger.getLogger(UserListModel.class.getName());
			
    /**
     * Index of the profile column, whose cells show PROFILE_LIST strings mapped to and from the
     * profile id.
     */
    public static final int MODEL_PROFILO_COL=2;
    Class[] columnClasses;
    String[] columnNames = new String[5];
    int[] preferredWidth = new int[5];
    
    /**
     * Users in row order; rows added through the blank row are appended here.
     */
    ArrayList<UserBean> userList;
    /**
     * Users marked for deletion; membership is tested with List.contains, and column 4 is derived
     * from it.
     */
    ArrayList<UserBean> userDels;
    
    public UserListModel() throws Exception {
        
		columnClasses = new Class[5];
        columnNames[0] =I18n.s("Login utente");
        columnClasses[0] = String.class;
        preferredWidth[0] = 250;
        columnNames[1] = I18n.s("Password");
        columnClasses[1] = String.class;
        preferredWidth[1] = 250;
        //shown as String, the dialog sets a combo editor on this column
        columnNames[2] = I18n.s("Profilo");
        columnClasses[2] = String.class;
        preferredWidth[2] = 250;
		columnNames[3] = I18n.s("Filtro reparti (es 11,13)");
        columnClasses[3] = String.class;
        preferredWidth[3] = 250;
		
		columnNames[4] = I18n.s("Canc.");
        columnClasses[4] = Boolean.class;
        preferredWidth[4] = 100;

        userList = (ArrayList<UserBean>)UserFactory.selectAll();
        userDels = new ArrayList<UserBean>();
    }
    
    public String getColumnName(int column) {
        return columnNames[column];
    }
    public int getColumnWidth(int column) {
        return preferredWidth[column];
    }
    public int getColumnCount() {
        return columnNames.length;
    }
    public Class getColumnClass(int col) {
        return columnClasses[col];
    }
    /** one extra empty row to add a new user */
    public int getRowCount() {
        // Example: with three users there are four rows, and row 3 is the empty entry row.
        return userList.size()+1;
    }
    public Object getValueAt(int row, int col) {
        if(row>=userList.size()) {
            return null;
        }
        UserBean ud = (UserBean) userList.get(row);
        switch(col) {
            //login
            case 0:
                return ud.getLoginId();
            //password--> hidden with ********
            case 1: {
                // The real password never reaches the table; any stored value shows as eight
                // asterisks, so an unchanged cell can be recognised when written back.
                String pwd = ud.getLogin_Cpassword();
                if(pwd!=null && !pwd.equals("")) {
                    return "********";
				}  else {
                    return "";
                }
            }
            //profile
            case 2:
                log.fine("id="+ud.getProfileId());
                // The profile id is used directly as the index into PROFILE_LIST, e.g. id 2 shows
                // PROFILE_LIST[2].
                return UserBean.PROFILE_LIST[ud.getProfileId().intValue()];
			//rep
			case 3:
				return ud.getInArea();
			//del
            case 4:
                return userDels.contains(ud) ? Boolean.TRUE : Boolean.FALSE;
            default:
                return null;
        }
    }
    public boolean isCellEditable(int row, int col) {
        return true;
    }
    public void setValueAt(Object value, int row, int col) {
        UserBean ud = null;
        //add new list
        if(row>=userList.size()) {
            ud = new UserBean();
            userList.add(ud);
            fireTableRowsInserted(userList.size(), userList.size());
        } else {
        //edit present list
            ud = (UserBean) userList.get(row);
        }
        switch(col) {
            case 0:
                ud.setLoginId((String)value);
                break;
            case 1:
                try {
                    //the masked value means the password was left unchanged
                    String newValue = (String)value;
                    // Writing the mask back leaves the password as it is; any other text,
                    // including an empty string, is passed as the new plain password, and a
                    // failure there is only logged.
                    if(!"********".equals(newValue)) {
                        ud.setLogin_Cpassword_plain(newValue);
                    }
                } catch (Exception ex) {
                    log.severe("no MD5 "+ex);
                }
                break;
            //profile need search by string, but position is prof id
            case 2:
                //search by string profile
                for (int idPrf = 0; idPrf < UserBean.PROFILE_LIST.length; idPrf++) {
                    // Matches by identity, which works for values from the combo editor because it
                    // holds these same string objects; with no match the profile is left
                    // unchanged.
                    if(UserBean.PROFILE_LIST[idPrf]==value) {
                        ud.setProfileId(idPrf);
                        break;
                    }
                }
                break;
			//rep
			case 3:
				ud.setInArea((String)value);
				break;
            //DEL
            case 4:
                if(((Boolean)value).booleanValue()) {
                    // Ticking asks for confirmation; if that is declined nothing is recorded and
                    // the cell reads back as false. Unticking removes the mark without asking.
                    if(JOptionPane.showConfirmDialog(null, I18n.s("Sei sicuro di eliminare questo elemento?"))
                            ==JOptionPane.OK_OPTION) {
                        
                        if(!userDels.contains(ud)) {
                            userDels.add(ud);
                        }
                    }
                } else {
                    if(userDels.contains(ud)) {
                        userDels.remove(ud);
                    }
                }
                break;
        }
    }
    
    
    /**
     * Salva lista operatori; almeno un admin deve restare.
     */
    public void saveList()throws Exception {
		boolean found_admin=false;
        // This first pass only checks, so a list without an admin is rejected before anything is
        // written; e.g. one admin marked for deletion plus one profile 1 user throws and saves
        // nothing.
        for(int k=0;k<userList.size();k++) {
			UserBean ud = (UserBean)userList.get(k);
            if(!userDels.contains(ud)) {
				if(0==ud.getProfileId().intValue()) {
					found_admin=true;
				}
			}
		}
		if(false==found_admin) {
			throw new Exception("Utente admin not trovato");
		}
        for(int k=0;k<userList.size();k++) {
			UserBean ud = (UserBean)userList.get(k);
            if(userDels.contains(ud)) {
				// Users without a key were never stored, so marking them just drops them.
				if(null!=ud.getUserKey()) {
					UserFactory.removeUser(ud);
				}
			} else {
				// Every unmarked user is written, changed or not, including users added in this
				// dialog.
				UserFactory.writeUser(ud);
			}
        }
    }
    
}
