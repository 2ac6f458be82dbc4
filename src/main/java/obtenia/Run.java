/*
 * Parses the command line and starts the application in one of three modes: server (local
 * database, support services and login), client (login against a remote server that supplies the
 * database settings) or remote shutdown of a server. The server and client modes finish by storing
 * the logged-in user in the Helper singleton. After the chosen mode returns, main shows the main
 * frame unless -nogui was given. An ObteniaCfg is installed through Helper.singleton().instance
 * before either login path authenticates. Any exception escaping a mode is logged, optionally
 * shown, and ends the process with exit status 2.
 */
package obtenia;

import java.awt.Desktop;
import java.io.File;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import obtenia.biz.AuthAndAcl;
import obtenia.biz.LoginHelper;
import obtenia.dao.DbUtils;
import obtenia.dao.UserBean;
import obtenia.gui.LogonForm;
import obtenia.gui.MainFrame;
import obtenia.util.GuiUtils;
import obtenia.util.Helper;
import obtenia.util.I18n;
import obtenia.util.ObteniaCfg;
import obtenia.util.ObteniaException;
import obtenia.util.WGet;

public class Run {

	private static Logger log = Logger.getLogger(Run.class.getName());

	/**
	 * Help text printed, followed by a banner, whenever the parser meets a token it does not
	 * recognise.
	 */
	public static String USAGE = ""
			+"Usage: java -jar obtenia.jar [-help] [-lang it] [-user admin] [-password xxx] [...]\n"
			+"\n"
			+"-lang it -> imposta lingua\n"
			+"-user admin -> imposta utente\n"
			+"-password xxx -> imposta password e avvia (usa - come password vuota)\n"
			+"\n"
			+"-clientof hostname[:8073] -> esegue obtenia in modo client, hostname -> [-] chiede all'utente, [srv-name:8073] nome del server\n"
			+"\n" 
			+"Parametri avanzati, serverside:\n"
			+"-datadir directory -> cartella del database e dei file dati (es: ./misterposdata-my)\n"
			+"-dbserver hostname -> db server\n"
			+"-dbport 19001 -> db server port\n"
			+"-dbpassword xxx -> database password (if changed by gui)\n"
			+"-shutdown 1 -> shutdown db server\n"
			+"-nofull -> esecuzione a finestra ridotta\n"
			+"-nogui -> esecuzione senza finestra grafica\n"
			+"\n";
	
	/**
	 * mandatory guarded entry-point
	 * @param args
	 */
    public static void main(String[] args) {

    	// Declared outside the try so the catch block can still decide whether to show the failure
    	// in a dialog.
    	boolean showGui=true;
    	boolean fullScreen=true;
	
    	try {
    		// Defaults to Italian when -lang is absent; the logon loops reload I18n only if the
    		// user then picks a language different from this value.
    		String arg_lang="it";
    		String arg_user=null, arg_password=null;
    		String arg_client_conf_server=null;
    		String arg_client_of=null;
    		String arg_datadir=null, arg_db_password=null;
    		Integer arg_db_port=null;
    		
    		int shutdown=0;

    		// parsa parametri
			for (int ip=0; ip<args.length; ip++) {
				// Options that take a value advance ip to consume it; if the value is missing,
				// args[ip] throws ArrayIndexOutOfBoundsException, which the outer catch turns into
				// exit status 2.
				if ("-lang".equals(args[ip])) {
					ip++;
					arg_lang=args[ip];
				} else if ("-user".equals(args[ip])) {
					ip++;
					arg_user=args[ip];
				} else if ("-password".equals(args[ip])) {
					ip++;
					arg_password=args[ip];
					if ("-".equals(arg_password))
						arg_password="";
				} else if ("-datadir".equals(args[ip])) {
					ip++;
					arg_datadir=args[ip];
				} else if ("-dbserver".equals(args[ip])) {
					ip++;
					arg_client_conf_server=args[ip];
				} else if ("-dbport".equals(args[ip])) {
					ip++;
					// A non-numeric port throws NumberFormatException here, which also reaches the
					// outer catch.
					arg_db_port=new Integer(args[ip]);
				} else if ("-dbpassword".equals(args[ip])) {
					ip++;
					arg_db_password=args[ip];
					if ("-".equals(arg_db_password))
						arg_db_password="";
				} else if ("-nogui".equals(args[ip])) {
					showGui=false;
				} else if ("-nofull".equals(args[ip])) {
					fullScreen=false;
				} else if ("-shutdown".equals(args[ip])) {
					ip++;
					// Only the literal value 1 enables shutdown; any other value is consumed and
					// ignored.
					if ("1".equals(args[ip]))
						shutdown=1;
				} else if ("-clientof".equals(args[ip])) {
					ip++;
					arg_client_of=args[ip];
					// A dash becomes the empty string, and a value without a numeric port gets the
					// default one: srv becomes srv:8073, while srv:9000 is kept as is.
					if ("-".equals(arg_client_of))
						arg_client_of="";
					else if (!arg_client_of.matches("^\\S+:\\d+$"))
						arg_client_of+=":8073";
				} else {
					// Any unrecognised token, including -help, ends the process here with status
					// 1.
					System.out.print("\n"+USAGE+"\n\n"
						+"ObteNia 2.4.0" + " (c) by Examplesoft on www.pos-vendor.example\n");
					System.exit(1);
				}
			}

			log.fine("init");
			
			// preconfigura lingua
			I18n.load(arg_lang);
			
			// avvia o connette al database
			if (arg_client_of==null) {
				// Without -clientof the process is a server, and a shutdown request is rejected.
				// With -clientof, -shutdown 1 selects remote shutdown; otherwise client mode runs.
				if (shutdown!=0)
					throw new Exception("Illegal parameter");
				run_server(arg_datadir, arg_client_conf_server, arg_db_port,arg_db_password, showGui,arg_lang, arg_user,arg_password,fullScreen);
			} else if (shutdown!=0) {
				run_shutdown(arg_client_of, arg_user,arg_password);
			} else {
				run_client(arg_lang, arg_user,arg_password,arg_client_of,fullScreen);
			}
			
			// Reached only after a mode returned normally; a cancelled logon in either login path
			// has already exited with status 0.
			if (showGui) {
				MainFrame.singleton().setVisible(true);
			}
			
    	} catch (Exception e) {
			log.log(Level.SEVERE,"failure",e);
			if (showGui) {
				GuiUtils.showException(null,e);
				// For ObteniaException, the configured data directory is opened in the desktop
				// file browser; any failure there is swallowed so the exit below still happens.
				if (e instanceof ObteniaException) {
					try {
						File dir=new File(Helper.singleton().obteniaCfg.data_dir).getCanonicalFile();
						Desktop desktop=Desktop.getDesktop();
						desktop.open(dir);
					} catch (Exception e2) {
						// non mi posso arrabbiare
					}
				}
			}
			System.exit(2);
		}
    }
	
	private static void run_server(String arg_datadir, String arg_client_conf_server, Integer arg_db_port,
			String arg_db_password, boolean showGui,String arg_lang, String arg_user, String arg_password,
			boolean fullScreen) throws Exception {
		log.info("run_server");
		
		// Installed before anything else in this method, so every later step that goes through
		// Helper.singleton() sees the server configuration.
		Helper.singleton().instance(new ObteniaCfg(true,arg_datadir, arg_client_conf_server, arg_db_port, arg_db_password,fullScreen));

		// init del database, avvio server(s) di supporto
		Helper.singleton().runDbIfConfigured();
		Helper.singleton().runMulticastIfConfigured();
		Helper.singleton().runHttpServerIfConfigured();
		Helper.singleton().runSnapshotIfConfigured();
		// Of the startup services, only this one has its failure tolerated: it is logged as a
		// warning and shown in a dialog, and startup continues.
		try {
			Helper.singleton().runHttpdSelfIfConfigured();
		} catch (Exception e) {
			log.log(Level.WARNING,"httpd self failure",e);
			if (showGui) {
				JOptionPane.showMessageDialog(null,e.getMessage());
			}
		}

		// parametri_gui aggiornati dalla gui
		Map<String,String> parametri_gui=null;
		
		// verifica utente (gui o bypass)
		UserBean currentUserBean;
		if (showGui) {
			GuiUtils.setNativeLookAndFeel();
			LogonForm logonForm=new LogonForm();
	
			logonForm.setLogonParam(arg_lang,arg_user,arg_password,null);
			
			// loop bloccante:
			for (;;) {
				// A password given on the command line skips the dialog on the first pass only and
				// logs in with the preset values; clearing it means a failed attempt reopens the
				// dialog on the next pass.
				if (arg_password==null)
					logonForm.logon_modal();
				else
					arg_password=null;
				parametri_gui=logonForm.getLogonParam();
				// A null result means the user cancelled: the database is shut down and the
				// process exits with status 0, so this method never returns in that case.
				if (parametri_gui==null) {
					logonForm.dispose();
					DbUtils.shutdown(false);
					System.exit(0);
				}
				
				try {
					currentUserBean=AuthAndAcl.userLogon(parametri_gui.get("gui_user"),parametri_gui.get("gui_password"));

					// imposta lingua
					if (!parametri_gui.get("gui_lang").equals(arg_lang)) {
						I18n.load(parametri_gui.get("gui_lang"));
					}
					break;
				} catch (Exception e2) {
					// A failed logon is shown and the loop repeats; only a successful logon breaks
					// out.
					GuiUtils.showException(null,e2);
				}
			}
		} else {
			// Without a GUI there is no retry: a bad user or password propagates to main and ends
			// with status 2.
			currentUserBean=AuthAndAcl.userLogon(arg_user,arg_password);
		}
		
		Helper.singleton().setCurrentUserBean(currentUserBean);
	}

	private static void run_client(String arg_lang, String arg_user, String arg_password, String arg_client_of,boolean fullScreen)
		throws Exception {
		log.info("run_client");
		
		// parametri_gui aggiornati dalla gui
		Map<String,String> parametri_gui=null;
		
		// verifica utente (gui o bypass)
		UserBean currentUserBean;
		
		GuiUtils.setNativeLookAndFeel();
		LogonForm logonForm=new LogonForm();

		logonForm.setLogonParam(arg_lang, arg_user, arg_password, arg_client_of);
		
		// loop bloccante:
		for (;;) {
			if (arg_password==null)
				logonForm.logon_modal();
			else
				arg_password=null;

			parametri_gui=logonForm.getLogonParam();
			if (parametri_gui==null) {
				logonForm.dispose();
				DbUtils.shutdown(false);
				System.exit(0);
			}
			
			try {
				// login con parametri client
				Map<String,String> ret_map=LoginHelper.wget_sys_login(parametri_gui.get("client_of"),parametri_gui.get("gui_user"),parametri_gui.get("gui_password"));
				
				// The database server, port and password come from the server's login response
				// rather than from local options; a missing or non-numeric port makes parseInt
				// throw, which is shown and retried like a failed login.
				ObteniaCfg obteniaCfg=new ObteniaCfg(false,null,ret_map.get("wcfg.db_server"),Integer.parseInt(ret_map.get("wcfg.db_port")),
					ret_map.get("wcfg.db_password"),fullScreen);
				
				// Installed before userLogon, so authentication runs only once the server-supplied
				// configuration is in place.
				Helper.singleton().instance(obteniaCfg);
				
				currentUserBean=AuthAndAcl.userLogon(parametri_gui.get("gui_user"),parametri_gui.get("gui_password"));

				// imposta lingua
				if (!parametri_gui.get("gui_lang").equals(arg_lang)) {
					I18n.load(parametri_gui.get("gui_lang"));
				}
				break;			
			} catch (Exception e2) {
				GuiUtils.showException(null,e2);
			}
		}
		
		// Multicast starts only after a successful login, whereas server mode starts it before the
		// logon dialog.
		Helper.singleton().runMulticastIfConfigured();
		Helper.singleton().setCurrentUserBean(currentUserBean);
	}
	
	private static void run_shutdown(String arg_client_of, String arg_user, String arg_password)
			throws Exception {
		log.info("run_shutdown "+arg_client_of);
		
		String url="http://"+arg_client_of+"/sys/srv_shutdown";
		String aaa_content=WGet.wget_post_data(true,url, null, null, WGet.WGET_TIMEOUT_MSEC,arg_user,arg_password);
		// A null reply, or one containing Connection refused, is not logged.
		if (aaa_content!=null && aaa_content.indexOf("Connection refused")==-1) {
			log.info("run_shutdown "+aaa_content);
		}
	}
	
}
