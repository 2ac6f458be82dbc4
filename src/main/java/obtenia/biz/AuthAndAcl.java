package obtenia.biz;

import java.util.ArrayList;

import obtenia.dao.UserBean;
import obtenia.dao.UserFactory;

public final class AuthAndAcl {

	// privilegi gui essenziali
	public static final int GUI_MAINFRAME=1;
	public static final int GUI_USERS=2;
	public static final int GUI_ARTICLES_DELETE=3;
	public static final int GUI_UTILS_DBSHUTDOWN=4;
	public static final int GUI_UTILS_CHANGEDBPASSWORD=5;
	public static final int GUI_HELP_REGISTERME=6;
	public static final int GUI_UTILS_DBRESET=7;
	
	/**
	 * properly authenticates and authorize (all roles) an user to get in
	 * @param login
	 * @param login_password in plain text
	 * @return the user bean
	 * @throws Exception
	 */
	public static UserBean userLogon(String login, String login_password) throws Exception {
		
		// cerca utente
		ArrayList<UserBean> milist=UserFactory.selectLogin(login);
		if (milist.size()!=1)
			throw new Exception("Utente ("+login+") non registrato");
		
		// legge profilo
		UserBean userBean=(UserBean)milist.get(0);
		if (6==userBean.getProfileId().intValue())
			throw new Exception("Utente ("+login+"), accesso negato");
		
		if (!userBean.cmpLogin_Cpassword_plain(login_password))
			throw new Exception("Password non valida");
		
		return userBean;
	}

	/**
	 * checks if a given URL may be called by same user
	 * @param userBean
	 * @param request_url
	 * @return if is allowed
	 */
	public static boolean isUrlAllowed(UserBean userBean, String request_url) {
		if (request_url.startsWith("/sms/smsput")) {
			return true;
		}
		if (request_url.startsWith("/sys/")) {
			return true;
		}
		return true;
	}
	
	/**
	 * checks if a given gui is allowed for the user
	 * @param gui_id
	 * @param userBean
	 * @return permit to show
	 */
	public static boolean isGuiAllowed(int gui_id, UserBean userBean) {
		
		if (gui_id==GUI_USERS && 0!=userBean.getProfileId().intValue()) {
			return false;
		
		} else if (gui_id==GUI_ARTICLES_DELETE && 0!=userBean.getProfileId().intValue()) {
			return false;

		} else if (gui_id==GUI_UTILS_DBSHUTDOWN && 0!=userBean.getProfileId().intValue()) {
			return false;
		
		} else if (gui_id==GUI_UTILS_CHANGEDBPASSWORD && 0!=userBean.getProfileId().intValue()) {
			return false;

		} else if (gui_id==GUI_HELP_REGISTERME && 0!=userBean.getProfileId().intValue()) {
			return false;
	
		} else if (gui_id==GUI_UTILS_DBRESET && 0!=userBean.getProfileId().intValue()) {
			return false;
		}
		
		return true;
	}

	/**
	 * actually checks permitted access
	 * @param userBean
	 * @param ploghi profili autorizzati (A,P,U,C,N,B,F)
	 * @return permit to show
	 */
	public static boolean isGuiPermitted(UserBean userBean, String ploghi) {

		if (ploghi.indexOf("A")>=0 && 0==userBean.getProfileId().intValue())
			return true;

		if (ploghi.indexOf("P")>=0 && 1==userBean.getProfileId().intValue())
			return true;
	
		if (ploghi.indexOf("U")>=0 && 2==userBean.getProfileId().intValue())
			return true;

		if (ploghi.indexOf("C")>=0 && 3==userBean.getProfileId().intValue())
			return true;

		if (ploghi.indexOf("N")>=0 && 4==userBean.getProfileId().intValue())
			return true;
		
		if (ploghi.indexOf("B")>=0 && 5==userBean.getProfileId().intValue())
			return true;
			
		if (ploghi.indexOf("F")>=0 && 6==userBean.getProfileId().intValue())
			return true;

		return false;
	}
	
}
