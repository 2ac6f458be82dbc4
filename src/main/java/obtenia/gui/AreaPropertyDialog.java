/*
 * Modal dialog that edits one area's settings. load(area_key) fetches the AreaBean from AreaCache,
 * or starts a fresh one, and copies it into fields spread over three tabs. Ok runs save(), which
 * copies the fields back, writes two printer registry entries, stores the bean through AreaCache
 * and can then reset the area's sequence. The bean held in areaBean is the state shared between
 * load and save, so load must run before the dialog is shown. The dialog hides rather than
 * disposing, so one instance can be reused, and each load resets every field.
 */
package obtenia.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import obtenia.dao.AreaBean;
import obtenia.dao.AreaCache;
import obtenia.dao.AreaFactory;
import obtenia.dao.DbUtils;
import obtenia.dao.RegistryBean;
import obtenia.dao.RegistryFactory;
import obtenia.dao.ScodaFactory;
import obtenia.util.GuiUtils;
import obtenia.util.Helper;
import obtenia.util.I18n;
import obtenia.util.ObteniaCfg;

import org.zallalix.JRoundButton;

public final class AreaPropertyDialog extends JDialog implements ActionListener {
  
    private static Logger log = Logger.getLogger(AreaPropertyDialog.class.getName());

    JTabbedPane jTabs; 
    JButton     jButtonColor;
    JCheckBox   jCheckColor; 
    JLabel      JLabelId;
    JTextField  jTextDesc;
    JTextField  jTextWeight;
    JTextField  jTextMaxseq;
    JTextField  jTextSeqAzzNr;
    JComboBox   jCombo_prefix_seq;
    JComboBox   jCombo_seq_type;
    JCheckBox   jCheckSeqReset;
    JCheckBox   jCheckBarcode;
    JRadioButton jRadioCNone;
    JRadioButton jRadioCsmall;
    JRadioButton jRadioCbig;
    JButton     jButtonOk;
    JButton     jButtonCancel;

    /**
     * Bean under edit. It is null until load runs, and save writes into this same instance before
     * handing it to AreaCache.
     */
    AreaBean areaBean=null;

    /**
     * All components are built before returning so that load can fill them. The dialog is modal to
     * its parent frame, so showing it blocks the caller until Ok or Cancel hides it.
     */
    public AreaPropertyDialog(JFrame parent) throws Exception {
        super(parent,true);
         build();
        this.setLocationRelativeTo(parent);
    }

    private void build() throws Exception {
        this.setTitle(I18n.s("Reparto"));
        // Hiding rather than disposing keeps the components, so the same dialog can be loaded and
        // shown again.
        this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        this.getContentPane().setLayout(new BorderLayout());

        // g1 places a label cell and g2 ends the row with REMAINDER. Both objects are reused for
        // every add across the tabs, which works because GridBagLayout keeps its own copy of the
        // constraints at each add.
        final GridBagConstraints g1 = new GridBagConstraints();
        g1.anchor = GridBagConstraints.LINE_START;
        g1.insets = new Insets(2, 2, 2, 2);

        final GridBagConstraints g2 = new GridBagConstraints();
        g2.anchor = GridBagConstraints.LINE_START;
        g2.gridwidth = GridBagConstraints.REMAINDER;
        g2.insets = new Insets(2, 2, 2, 2);

        jTabs=new JTabbedPane(JTabbedPane.TOP);
        jTabs.addTab(I18n.s("Generale"), buildBasic(g1,g2));   
        jTabs.addTab(I18n.s("Eliminacode"), buildSequence(g1,g2));   
        jTabs.addTab(I18n.s("Opzioni"), buildOptions(g1,g2));   
        this.getContentPane().add(jTabs,BorderLayout.CENTER);
        // The Ok/Cancel column sits on the trailing side of the tabs, so it stays visible
        // whichever tab is selected.
        this.getContentPane().add(buildButtons(),BorderLayout.AFTER_LINE_ENDS);
        
        // on escape exit
        this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke((char)KeyEvent.VK_ESCAPE,0),
                        "escape");
        // Escape clicks Cancel rather than hiding the dialog directly, so it goes through the same
        // actionPerformed branch as the button.
        this.getRootPane().getActionMap().put("escape", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                      jButtonCancel.doClick();
            }
        });
    }

    private JPanel buildBasic(GridBagConstraints g1, GridBagConstraints g2) throws Exception {
        final JPanel b = new JPanel();
        b.setLayout(new GridBagLayout());

        b.add(new JLabel(I18n.s("Descrizione")), g1);
        this.jTextDesc=new JTextField(32);
        jTextDesc.addFocusListener(FocusSelectAllAdapter.singleton);
        b.add(jTextDesc, g2);
        b.add(new JLabel(I18n.s("Colore")), g1);
        // Checked by default, meaning automatic colour; load overwrites it from the bean, where
        // the value -2 stands for this case.
        jCheckColor=new JCheckBox(I18n.s("colore automatico"),true);
        jCheckColor.addActionListener(this);
        b.add(jCheckColor, g2);
        b.add(new JLabel(""), g1);
        // The button serves as both colour preview and picker; its text shows the chosen colour as
        // hex, or auto.
        this.jButtonColor=new JRoundButton(I18n.s("auto"),null,2);
        jButtonColor.addActionListener(this);
        b.add(jButtonColor, g2);
        return b;
    }

    private JPanel buildSequence(GridBagConstraints g1, GridBagConstraints g2) throws Exception {
        final JPanel b = new JPanel();
        b.setLayout(new GridBagLayout());
        // Option order matters: load and save map combo index i (1 to 6) to sequence type i*10 and
        // index 0 to type 0, so inserting or reordering entries changes what is stored.
        String[] s = { 
                 I18n.s("Off"),
                I18n.s("STANDARD (T+R)"),
                I18n.s("Di reparto (R)"),
                I18n.s("Per ticket (T)"),
                I18n.s("Per unita' (T+U)"), 
                I18n.s("Per unita' (R+U)"),
                I18n.s("Quantita' vendute (R)")
            };
                

        b.add(new JLabel(I18n.s("Numero progressivo (es: 73)")), g1);
        jCombo_seq_type=new JComboBox(s);
        b.add(jCombo_seq_type, g2);  
         // Index 0 is Off and index 1 is Random, followed by the fixed prefixes; load and save
         // rely on these two leading positions.
         String[] s2 = new String[ScodaFactory.BARCODE_ALFA_SAFE_PREFIX.length+2];
         s2[0]="Off";
         s2[1]="Random";
         System.arraycopy(ScodaFactory.BARCODE_ALFA_SAFE_PREFIX, 0, s2, 2, ScodaFactory.BARCODE_ALFA_SAFE_PREFIX.length);

        b.add(new JLabel(I18n.s("Prefisso alfa (es: M73)")), g1);
        jCombo_prefix_seq=new JComboBox(s2);
        b.add(jCombo_prefix_seq, g2);  
        
        b.add(new JLabel(I18n.s("Codice a barre")), g1);
        jCheckBarcode = new JCheckBox(I18n.s("stampa il codice a barre (ad uso eliminacode)"), false);
        b.add(jCheckBarcode, g2);

        // auto reset
        b.add(new JLabel(I18n.s("Azzeramento automatico al nr")), g1);
        jTextMaxseq=new JTextField(6);
        jTextMaxseq.addFocusListener(FocusSelectAllAdapter.singleton);
        b.add(jTextMaxseq,g2);
        this.jCheckSeqReset=new JCheckBox(I18n.s("Azzera ora"),false);
        jCheckSeqReset.addActionListener(this);
        b.add(jCheckSeqReset, g1);
        // Starts disabled with value 1. It is enabled only while the reset box is checked, and
        // save reads it only in that case.
        jTextSeqAzzNr=new JTextField("1",6);
        jTextSeqAzzNr.addFocusListener(FocusSelectAllAdapter.singleton);
        jTextSeqAzzNr.setEnabled(false);
        b.add(jTextSeqAzzNr,g2);
        // stampa matrice/figlia
        b.add(new JLabel(I18n.s("Stampa matrice/figlia*")), g1);
        JPanel b1=new JPanel();
        b1.add(this.jRadioCNone=new JRadioButton(I18n.s("off"),true));
        b1.add(this.jRadioCsmall=new JRadioButton(I18n.s("continuo"),false));
        b1.add(new JLabel(new ImageIcon(this.getClass().getClassLoader().getResource("img/ticket-cortesia-small.png"))));
        b1.add(this.jRadioCbig=new JRadioButton(I18n.s("separato"),false));
        b1.add(new JLabel(new ImageIcon(this.getClass().getClassLoader().getResource("img/ticket-cortesia-big.png"))));
        b.add(b1,g2);
        // The group makes the three print options mutually exclusive; the choice is stored in the
        // registry, not in the area bean.
        ButtonGroup b2=new ButtonGroup();
        b2.add(this.jRadioCNone);
        b2.add(this.jRadioCsmall);
        b2.add(this.jRadioCbig);

        return b;
    }

    private JPanel buildOptions(GridBagConstraints g1, GridBagConstraints g2) throws Exception {
        final JPanel b = new JPanel();
        b.setLayout(new GridBagLayout());
        b.add(new JLabel(I18n.s("Id")), g1);
        // Shows the area key, or new when load found no stored bean.
        this.JLabelId=new JLabel();
        b.add(JLabelId, g2);
        b.add(new JLabel(I18n.s("Importanza/ordinamento (auto)")), g1);
        this.jTextWeight=new JTextField(6);
        jTextWeight.addFocusListener(FocusSelectAllAdapter.singleton);
        b.add(jTextWeight,g2);
        return b;
    }

    private JPanel buildButtons() throws Exception {
        final JPanel b = new JPanel();
        b.setLayout(new BoxLayout(b,BoxLayout.PAGE_AXIS));
        b.add(new JLabel(" "));
        this.jButtonOk=new JButton(I18n.s("Ok"));
        jButtonOk.setDefaultCapable(true);
        jButtonOk.addActionListener(this);
        b.add(jButtonOk);
        this.jButtonCancel=new JButton(I18n.s("Annulla"));
        jButtonCancel.addActionListener(this);
        b.add(jButtonCancel);
        return b;
    }

    // Actions /////////////////////////////////////////////
    public void actionPerformed(ActionEvent e) {
        try {
        // Any exception from a branch, such as a number format error in save, is shown by
        // GuiUtils.showException; on Ok the dialog then stays visible because setVisible(false) is
        // not reached.
        if (e.getSource().equals(this.jButtonCancel)) {
        		setVisible(false);
        } else if (e.getSource().equals(this.jButtonOk)) {
              save();
              setVisible(false);
        } else if (e.getSource().equals(this.jButtonColor)) {
              // A null result means the chooser was cancelled and nothing changes. A chosen colour
              // turns off the automatic checkbox so that save stores it. Example: pure red has
              // getRGB 0xFFFF0000, and masking with 0x00FFFFFF drops the alpha to give 0xFF0000
              // before formatting.
              Color z=JColorChooser.showDialog(this,
                                                "Background Color",
                                                jButtonColor.getBackground());
              if (z!=null) { 
                ((JRoundButton)this.jButtonColor).setButColor(z);
                ((JButton) this.jButtonColor).setText(ObteniaCfg.int_to_hex6(z.getRGB() & 0x00FFFFFF));
                this.jCheckColor.setSelected(false);
              }              
        } else if (e.getSource().equals(this.jCheckColor)) {
              // The picker button is usable only while automatic colour is off.
              if (this.jCheckColor.isSelected()) 
                this.jButtonColor.setEnabled(false);
              else
                this.jButtonColor.setEnabled(true);                
        } else if (e.getSource().equals(this.jCheckSeqReset)) {
              this.jTextSeqAzzNr.setEnabled(this.jCheckSeqReset.isSelected());
        }        
        }  catch (Exception g) {
            GuiUtils.showException(this,g);
        }
    }

    // Dati/Dao //////////////////////////////////////////////
    public void load(Integer area_key) throws Exception {
        // cerca
        this.areaBean=AreaCache.singleton().areaData(area_key);
        // A null from AreaCache means no stored area, so a fresh AreaBean is edited instead and
        // the id label shows new.
        if (areaBean==null) {
            areaBean=new AreaBean();
            this.JLabelId.setText("new");
        } else {
            this.JLabelId.setText(""+areaBean.getAreaKey());
        }
        
        jTextDesc.setText(areaBean.getAreaDesc());
        // A null weight shows as an empty field, which save turns back into null.
        if (areaBean.getAreaWeight()==null)
            jTextWeight.setText("");
        else
            jTextWeight.setText(""+areaBean.getAreaWeight());
        
        // Example: type 40 selects index 4, Per unita' (T+U). Any type other than 10 to 60 in
        // steps of 10 falls to index 0, Off, and save would then write 0.
        switch (areaBean.getArea_seq_type()) {
            case 10:
                jCombo_seq_type.setSelectedIndex(1);
                break;
            case 20:
                jCombo_seq_type.setSelectedIndex(2);
                break;            
            case 30:
                jCombo_seq_type.setSelectedIndex(3);
                break;
            case 40:
                jCombo_seq_type.setSelectedIndex(4);
                break;
            case 50:
                jCombo_seq_type.setSelectedIndex(5);
                break;
            case 60:
                jCombo_seq_type.setSelectedIndex(6);
                break;
            default:
                jCombo_seq_type.setSelectedIndex(0);                         
        }
        // stampa di cortesia
        switch (Helper.singleton().obteniaCfg.intRegProperty("printer.sequence.courtesy")) {
            // The courtesy setting comes from a registry entry keyed only by its label, so every
            // area shows the same value: 1 selects continuous, 2 selects separate, and anything
            // else selects off.
            case 1:
                this.jRadioCsmall.setSelected(true);
                break;
            case 2:
                this.jRadioCbig.setSelected(true);
                break;            
            default:
                this.jRadioCNone.setSelected(true);
        }           
        jCheckBarcode.setSelected(areaBean.isArea_Bitopt_Barcode());

        // prefisso alfanumerico
        if (!Helper.singleton().obteniaCfg.isRegProperty("printer.sequence.useprefix")) {
            // With the registry prefix flag off, index 0 (Off) stays selected unless a combo item
            // equals the stored prefix; a null prefix is compared as an empty string.
            jCombo_prefix_seq.setSelectedIndex(0);
            String prefix=DbUtils.nvl(areaBean.getArea_prefix_seq(),"");
            for (int i=0; i<this.jCombo_prefix_seq.getItemCount(); i++) {
                String t=(String)this.jCombo_prefix_seq.getItemAt(i);
                if (t.equals(prefix)) {
                    jCombo_prefix_seq.setSelectedIndex(i);
                    break;
                }
            }
        } else {            
            // When the registry flag is on, Random is shown whatever prefix the bean holds.
            jCombo_prefix_seq.setSelectedIndex(1); // Random
        }
        // reset sequenza seq
        this.jTextMaxseq.setText(areaBean.getArea_Maxseq()+"");        
        // The reset controls always start cleared, so a reset happens only if it is chosen again
        // during this display.
        this.jCheckSeqReset.setSelected(false);
        this.jTextSeqAzzNr.setText("1");
        this.jTextSeqAzzNr.setEnabled(false);

        // -2 = colore automatico
        if (areaBean.getArea_bgcolor().intValue()!=-2) {
            // Any value other than -2 is an RGB integer. The button shows it with its hex text,
            // and automatic colour is switched off.
            Color z=new Color(areaBean.getArea_bgcolor());
            ((JRoundButton)this.jButtonColor).setButColor(z);
            ((JButton) this.jButtonColor).setText(ObteniaCfg.int_to_hex6(z.getRGB() & 0x00FFFFFF));
            this.jCheckColor.setSelected(false);
            jButtonColor.setEnabled(true);
        } else {
            ((JButton) this.jButtonColor).setText("auto");
            this.jCheckColor.setSelected(true);
            jButtonColor.setEnabled(false);
        }
        
        // Each load puts focus on the description, shows the first tab and makes Ok the Enter
        // default; pack then resizes the dialog for the refilled fields.
        jTextDesc.grabFocus();  
        this.jTabs.setSelectedIndex(0);   
        this.getRootPane().setDefaultButton(this.jButtonOk);
        this.pack();  
    }

    /**
     * salva i dati nel db
     */
    private void save() throws Exception {
        areaBean.setAreaDesc(this.jTextDesc.getText());

        // An empty weight is stored as null. Any other text must parse as an integer, or save
        // throws before anything is written to the registry or the cache.
        if (jTextWeight.getText().equals(""))
            areaBean.setAreaWeight(null);
        else
            areaBean.setAreaWeight(new Integer(jTextWeight.getText()));
        
        // This reverses load's mapping: index i from 1 to 6 becomes type i*10, and index 0 becomes
        // 0.
        if (this.jCombo_seq_type.getSelectedIndex()==1) 
            areaBean.setArea_seq_type(10);
        else if (this.jCombo_seq_type.getSelectedIndex()==2) 
            areaBean.setArea_seq_type(20);
        else if (this.jCombo_seq_type.getSelectedIndex()==3) 
            areaBean.setArea_seq_type(30);
        else if (this.jCombo_seq_type.getSelectedIndex()==4) 
            areaBean.setArea_seq_type(40);
        else if (this.jCombo_seq_type.getSelectedIndex()==5) 
            areaBean.setArea_seq_type(50);
        else if (this.jCombo_seq_type.getSelectedIndex()==6) 
            areaBean.setArea_seq_type(60);
        else
            areaBean.setArea_seq_type(0);
        // bitopt: barcode
        areaBean.setArea_Bitopt((this.jCheckBarcode.isSelected()) ? Integer.valueOf(2) : Integer.valueOf(0));   
            
        // Automatic colour is stored as -2. Otherwise the button background is stored as a 24-bit
        // RGB value with alpha masked off, the same form load passes to new Color.
        if (jCheckColor.isSelected()) {
            // auto
            areaBean.setArea_bgcolor(Integer.valueOf(-2));
        } else {
            Color z = jButtonColor.getBackground();
            areaBean.setArea_bgcolor(Integer.valueOf(z.getRGB() & 0x00FFFFFF));
        } 
        // scrive CAMPI REGISTRY
        String label=null;
        // Cortesia
        label="printer.sequence.courtesy";
        // The registry bean for the label is fetched and its value overwritten with 1 for
        // continuous, 2 for separate or 0 for off, the same codes load reads back.
        RegistryBean regBean=Helper.singleton().obteniaCfg.getRegBeanXorNew(label);
        if (this.jRadioCsmall.isSelected()) 
            regBean.setRegValue("1"); 
        else if (this.jRadioCbig.isSelected()) 
            regBean.setRegValue("2");
        else 
            regBean.setRegValue("0"); 
        RegistryFactory.writeRegistry(regBean);
        // prefisso definito dall'utente        
        label="printer.sequence.useprefix";
        regBean=Helper.singleton().obteniaCfg.getRegBeanXorNew(label);
        // The flag defaults to off and turns on only when Random is picked. For both Random and
        // Off the area prefix is cleared to an empty string; otherwise the chosen item text is
        // stored.
        regBean.setRegValue("off");
        // prefisso
        String sel=(String)this.jCombo_prefix_seq.getSelectedItem();
        if (this.jCombo_prefix_seq.getSelectedIndex()==0) 
        {
          // off
          sel="";
        } else if (this.jCombo_prefix_seq.getSelectedIndex()==1) 
        {
          // random
          regBean.setRegValue("on");
          sel="";
        }
        areaBean.setArea_prefix_seq(sel);
        RegistryFactory.writeRegistry(regBean);

        //max
        if (!jTextMaxseq.getText().equals("")) 
            areaBean.setArea_Maxseq(new Integer(jTextMaxseq.getText()));
            
        // salva
        AreaCache.singleton().saveBean(areaBean);

        // dopo save
        if (jCheckSeqReset.isSelected()) {
            // The reset runs only after the bean has been saved, using the number typed in the
            // enabled field, which must parse as an integer.
            AreaFactory af=new AreaFactory();
            af.resetSequence(areaBean,Integer.parseInt(jTextSeqAzzNr.getText()));
        }
    }
}
