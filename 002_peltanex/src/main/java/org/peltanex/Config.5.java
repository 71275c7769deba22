package org.peltanex;

import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class Config extends JPanel implements ActionListener, FocusListener {
    
    private static JButton exportFolderSelect;
    private static JComboBox listUser;
    private static JTextField exportFolderField, currentUserNameField, currentUserEmailField, currentUserFirstNameField, currentUserPrefixField, currentUserSuffixField, currentUserDepartmentField;
    private static JComboBox exportSelect, listPrefix, listSuffix;
    static DefaultComboBoxModel userCBModel;
    static String defaultUserName = "";

    private static JTextField hostSCUField;
    private static JTextField portSCUField;
    private static JTextField aetSCUField;

    // Mode 1 exports to a folder, higher modes send to a DICOM node
    private static void setExportFields() {
        // Mode 0 or below disables both the folder fields and the node fields.
        exportFolderField.setEnabled(PeltaNex.exportMode==1);
        exportFolderSelect.setEnabled(PeltaNex.exportMode==1);
        hostSCUField.setEnabled(PeltaNex.exportMode>1);
        aetSCUField.setEnabled(PeltaNex.exportMode>1);
        portSCUField.setEnabled(PeltaNex.exportMode>1);
    }

    /**
     * Returns 0 if unique, 1 on a name clash, 2 on an email clash. Row rank is skipped so an entry
     * is not compared with itself. Mode "email" checks only emails, "name" only names, and any
     * other mode checks both.
     */
    public static int checkUnique(int rank, String mode, String newText) {
        for (int i=0;i<PeltaNex.userNames.length;i++) {
            if (i!=rank) {
                if (!mode.equalsIgnoreCase("email") && newText.equals(PeltaNex.userNames[i])) {
                    JOptionPane.showMessageDialog(null, "Name already existing ! ");
                    return 1;
                }
                else if (!mode.equalsIgnoreCase("name") && newText.equals(PeltaNex.userEmails[i]) && !PeltaNex.userEmails[rank].equals("")) {
                    JOptionPane.showMessageDialog(null, "Email already existing ! ");
                    return 2;
                }
            }
        }
        return 0;
    }

    public static void addOne() {

        // The eight user arrays are parallel and must keep the same length, so each one is grown
        // by one slot at the same time.
        int oldSize = PeltaNex.userNames.length;

        String [] temp1 = new String[oldSize+1];
        String [] temp2 = new String[oldSize+1];
        String [] temp3 = new String[oldSize+1];
        String [] temp4 = new String[oldSize+1];
        String [] temp5 = new String[oldSize+1];
        String [] temp6 = new String[oldSize+1];
        String [] temp7 = new String[oldSize+1];
        String [] temp8 = new String[oldSize+1];

        System.arraycopy(PeltaNex.userNames,0,temp1,0,oldSize );
        System.arraycopy(PeltaNex.userEmails,0,temp2,0,oldSize );
        System.arraycopy(PeltaNex.userFirstnames,0,temp3,0,oldSize );
        System.arraycopy(PeltaNex.userPrefixes,0,temp4,0,oldSize );
        System.arraycopy(PeltaNex.userSuffixes,0,temp5,0,oldSize );
        System.arraycopy(PeltaNex.userRadios,0,temp6,0,oldSize );
        System.arraycopy(PeltaNex.userCodes,0,temp7,0,oldSize );
        System.arraycopy(PeltaNex.userDepartments,0,temp8,0,oldSize );

        // The new entry sits at index oldSize and starts with empty strings. For example, 3 users
        // give arrays of 4 with the new slot at index 3.
        temp1[oldSize]="";
        temp2[oldSize]="";
        temp3[oldSize]="";
        temp4[oldSize]="";
        temp5[oldSize]="";
        temp6[oldSize]="";
        temp7[oldSize]="";
        temp8[oldSize]="";

        PeltaNex.userNames = new String[oldSize+1];
        PeltaNex.userEmails = new String[oldSize+1];
        PeltaNex.userFirstnames = new String[oldSize+1];
        PeltaNex.userPrefixes = new String[oldSize+1];
        PeltaNex.userSuffixes = new String[oldSize+1];
        PeltaNex.userRadios = new String[oldSize+1];
        PeltaNex.userCodes = new String[oldSize+1];
        PeltaNex.userDepartments = new String[oldSize+1];

        System.arraycopy(temp1,0,PeltaNex.userNames,0,oldSize+1);
        System.arraycopy(temp2,0,PeltaNex.userEmails,0,oldSize+1);
        System.arraycopy(temp3,0,PeltaNex.userFirstnames,0,oldSize+1);
        System.arraycopy(temp4,0,PeltaNex.userPrefixes,0,oldSize+1);
        System.arraycopy(temp5,0,PeltaNex.userSuffixes,0,oldSize+1);
        System.arraycopy(temp6,0,PeltaNex.userRadios,0,oldSize+1);
        System.arraycopy(temp7,0,PeltaNex.userCodes,0,oldSize+1);
        System.arraycopy(temp8,0,PeltaNex.userDepartments,0,oldSize+1);

        // Entry cancelled: drop the empty slot again
        if (!enterRadiologist(oldSize)) {
            PeltaNex.userNames = new String[oldSize];
            PeltaNex.userEmails = new String[oldSize];
            PeltaNex.userFirstnames = new String[oldSize];
            PeltaNex.userPrefixes = new String[oldSize];
            PeltaNex.userSuffixes = new String[oldSize];
            PeltaNex.userRadios = new String[oldSize];
            PeltaNex.userCodes = new String[oldSize];
            PeltaNex.userDepartments = new String[oldSize];

            // Only the first oldSize entries of the temp arrays are copied back. This restores the
            // previous users and drops the blank slot.
            System.arraycopy(temp1,0,PeltaNex.userNames,0,PeltaNex.userNames.length);
            System.arraycopy(temp2,0,PeltaNex.userEmails,0,PeltaNex.userEmails.length);
            System.arraycopy(temp3,0,PeltaNex.userFirstnames,0,PeltaNex.userFirstnames.length);
            System.arraycopy(temp4,0,PeltaNex.userPrefixes,0,PeltaNex.userPrefixes.length);
            System.arraycopy(temp5,0,PeltaNex.userSuffixes,0,PeltaNex.userSuffixes.length);
            System.arraycopy(temp6,0,PeltaNex.userRadios,0,PeltaNex.userRadios.length);
            System.arraycopy(temp7,0,PeltaNex.userCodes,0,PeltaNex.userCodes.length);
            System.arraycopy(temp8,0,PeltaNex.userDepartments,0,PeltaNex.userDepartments.length);

            setUser(defaultUserName);
        }
        else {
            // Both combo boxes are given the same rebuilt model so that the new user appears in
            // each.
            setUserCBModel();
            listUser.setModel(userCBModel);
            setUser(defaultUserName);
            PeltaNex.listUserCB.setModel(userCBModel);
            PeltaNex.listUserCB.setSelectedItem(PeltaNex.currentUserName);
        }
    }

    public static void setExportMode(int index) {
        exportSelect.setSelectedIndex(index);
        // This reads PeltaNex.exportMode, not index, so the mode must already be set.
        setExportFields();
    }
    public static void setUserEditable() {
        String choice = (String)listUser.getSelectedItem();
        // Editing stays off while the "Select ..." placeholder is selected. A null selection would
        // throw here.
        boolean enabled = !choice.startsWith("Select ...");

        currentUserNameField.setEnabled(enabled);
        currentUserEmailField.setEnabled(enabled);
        currentUserFirstNameField.setEnabled(enabled);
        currentUserPrefixField.setEnabled(enabled);
        listPrefix.setEnabled(enabled);
        currentUserSuffixField.setEnabled(enabled);
        listSuffix.setEnabled(enabled);
        currentUserDepartmentField.setEnabled(enabled);

    }
}
