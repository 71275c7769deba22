package org.peltanex;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class Config extends JPanel implements ActionListener, FocusListener {

    private static String[] userCombolist;

    static DefaultComboBoxModel userCBModel;
    //User items
    private static JTextField currentUserNameField, currentUserFirstNameField, currentUserPrefixField, currentUserSuffixField, currentUserEmailField, currentUserDepartmentField;
    private static JComboBox listUser, listPrefix, listSuffix, pacsSelect;

    /**
     * Rebuilds both user combo models from the parallel user arrays. The "Select ..." header must
     * be settled first, because it changes the arrays' length and index 0.
     */
    private static void setUserCBModel() {
        
        addOrRemoveSelect();
        // A list with no users gets a single blank entry, so the combo models are never empty.
        if (PeltaNex.userNames.length == 0) {
            PeltaNex.userEmails = new String[]{""};
            PeltaNex.userNames = new String[]{""};
            PeltaNex.userPrefixes = new String[]{""};
            PeltaNex.userSuffixes = new String[]{""};
            PeltaNex.userRadios = new String[]{""};
            PeltaNex.userCodes = new String[]{""};
        }
        // One slot more than the names, for the trailing "Add one ..." entry. For example, 3 names
        // give 4 items, and "Add one ..." sits at index 3.
        userCombolist = new String[PeltaNex.userNames.length + 1];
        System.arraycopy(PeltaNex.userNames, 0, userCombolist, 0, PeltaNex.userNames.length);
        userCombolist[userCombolist.length - 1] = "Add one ...";
        userCBModel = new DefaultComboBoxModel(userCombolist);
        if (listUser != null) {
            listUser.setModel(userCBModel);
        }
        // This second model holds the names only, without the "Add one ..." entry.
        PeltaNex.currentUserModel = new DefaultComboBoxModel(PeltaNex.userNames);
        if (PeltaNex.listUserCB != null) {
            PeltaNex.listUserCB.setModel(PeltaNex.currentUserModel);
        }
    }

    private static void setUser(String nameSelected) {
        // The combo index is used as the array index because userCombolist copies userNames at the
        // same positions. If nothing ends up selected, the index is -1 and the int overload does
        // nothing.
        listUser.setSelectedItem(nameSelected);
        setUser(listUser.getSelectedIndex());
    }
    private static void setUser(int selected) {
        // The selected index is applied to every parallel user array, so all of them must have at
        // least that many entries.
        if (currentUserNameField != null & PeltaNex.userNames != null & selected >= 0) {
            currentUserNameField.setText(PeltaNex.userNames[selected]);
            currentUserFirstNameField.setText(PeltaNex.userFirstnames[selected]);
            currentUserEmailField.setText(PeltaNex.userEmails[selected]);
            currentUserPrefixField.setText(PeltaNex.userPrefixes[selected]);
            currentUserSuffixField.setText(PeltaNex.userSuffixes[selected]);
            currentUserDepartmentField.setText(PeltaNex.userDepartments[selected]);
            listPrefix.setSelectedItem(PeltaNex.userPrefixes[selected]);
            listSuffix.setSelectedItem(PeltaNex.userSuffixes[selected]);
        }
    }

    private static void setPACS() {
        if (pacsSelect != null & PeltaNex.rootPacs != null) {
            // "Telemis" is chosen only when rootPacs contains "telemis" in lower case. Any other
            // value leaves the selection as it is.
            if (PeltaNex.rootPacs.contains("telemis")) {
                pacsSelect.setSelectedItem("Telemis");
            }
        }
        // The PACS combo is disabled whatever was selected.
        if (pacsSelect != null) {
            pacsSelect.setEnabled(false);
        }
    }

    /**
     * Keeps a "Select ..." header at index 0 only while there are two or more real users.
     * ["A","B"] becomes ["Select ...","A","B"], and ["Select ...","A"] becomes ["A"].
     */
    static void addOrRemoveSelect() {
        if (PeltaNex.userNames.length > 0) {
            // Index 0 is safe here even with the non-short-circuit &, since length is at least 1.
            if (PeltaNex.userNames.length < 3 & PeltaNex.userNames[0].startsWith("Select ...")) {
                // With the header as the only entry, everything collapses to one blank entry, and
                // the removal below then leaves empty arrays.
                if (PeltaNex.userNames.length == 1) {
                    PeltaNex.userNames[0] = "";
                    PeltaNex.userEmails = new String[]{""};
                    PeltaNex.userPrefixes = new String[]{""};
                    PeltaNex.userSuffixes = new String[]{""};
                    PeltaNex.userDepartments = new String[]{""};
                    PeltaNex.userCodes = new String[]{""};
                    PeltaNex.userRadios = new String[]{""};
                }
                // Each array drops its first element, so all the arrays have to line up on the
                // header slot.
                String[] temp = new String[PeltaNex.userNames.length - 1];
                System.arraycopy(PeltaNex.userNames, 1, temp, 0, PeltaNex.userNames.length - 1);
                PeltaNex.userNames = temp;
                temp = new String[PeltaNex.userEmails.length - 1];
                System.arraycopy(PeltaNex.userEmails, 1, temp, 0, PeltaNex.userEmails.length - 1);
                PeltaNex.userEmails = temp;
                temp = new String[PeltaNex.userPrefixes.length - 1];
                System.arraycopy(PeltaNex.userPrefixes, 1, temp, 0, PeltaNex.userPrefixes.length - 1);
                PeltaNex.userPrefixes = temp;
                temp = new String[PeltaNex.userSuffixes.length - 1];
                System.arraycopy(PeltaNex.userSuffixes, 1, temp, 0, PeltaNex.userSuffixes.length - 1);
                PeltaNex.userSuffixes = temp;
                temp = new String[PeltaNex.userDepartments.length - 1];
                System.arraycopy(PeltaNex.userDepartments, 1, temp, 0, PeltaNex.userDepartments.length - 1);
                PeltaNex.userDepartments = temp;
                temp = new String[PeltaNex.userCodes.length - 1];
                System.arraycopy(PeltaNex.userCodes, 1, temp, 0, PeltaNex.userCodes.length - 1);
                PeltaNex.userCodes = temp;
                temp = new String[PeltaNex.userRadios.length - 1];
                System.arraycopy(PeltaNex.userRadios, 1, temp, 0, PeltaNex.userRadios.length - 1);
                PeltaNex.userRadios = temp;

            } else if (PeltaNex.userNames.length > 1 & !PeltaNex.userNames[0].startsWith("Select ...")) {
                String[] temp = new String[PeltaNex.userNames.length + 1];
                System.arraycopy(PeltaNex.userNames, 0, temp, 1, PeltaNex.userNames.length);
                PeltaNex.userNames = temp;
                PeltaNex.userNames[0] = "Select ...";
                temp = new String[PeltaNex.userFirstnames.length + 1];
                System.arraycopy(PeltaNex.userFirstnames, 0, temp, 1, PeltaNex.userFirstnames.length);
                PeltaNex.userFirstnames = temp;
                PeltaNex.userFirstnames[0] = "";
                temp = new String[PeltaNex.userEmails.length + 1];
                System.arraycopy(PeltaNex.userEmails, 0, temp, 1, PeltaNex.userEmails.length);
                PeltaNex.userEmails = temp;
                PeltaNex.userEmails[0] = "";
                temp = new String[PeltaNex.userPrefixes.length + 1];
                System.arraycopy(PeltaNex.userPrefixes, 0, temp, 1, PeltaNex.userPrefixes.length);
                PeltaNex.userPrefixes = temp;
                PeltaNex.userPrefixes[0] = "";
                temp = new String[PeltaNex.userSuffixes.length + 1];
                System.arraycopy(PeltaNex.userSuffixes, 0, temp, 1, PeltaNex.userSuffixes.length);
                PeltaNex.userSuffixes = temp;
                PeltaNex.userSuffixes[0] = "";
                temp = new String[PeltaNex.userDepartments.length + 1];
                System.arraycopy(PeltaNex.userDepartments, 0, temp, 1, PeltaNex.userDepartments.length);
                PeltaNex.userDepartments = temp;
                PeltaNex.userDepartments[0] = "";
                temp = new String[PeltaNex.userCodes.length + 1];
                System.arraycopy(PeltaNex.userCodes, 0, temp, 1, PeltaNex.userCodes.length);
                PeltaNex.userCodes = temp;
                PeltaNex.userCodes[0] = "";
                temp = new String[PeltaNex.userRadios.length + 1];
                System.arraycopy(PeltaNex.userRadios, 0, temp, 1, PeltaNex.userRadios.length);
                PeltaNex.userRadios = temp;
                PeltaNex.userRadios[0] = "";

            }
        } else {
            // Always true in this branch, since the length is 0. Empty arrays become one blank
            // entry each.
            if (PeltaNex.userNames.length == 0) {
                PeltaNex.userNames = new String[]{""};
                PeltaNex.userEmails = new String[]{""};
                PeltaNex.userPrefixes = new String[]{""};
                PeltaNex.userSuffixes = new String[]{""};
                PeltaNex.userDepartments = new String[]{""};
                PeltaNex.userCodes = new String[]{""};
                PeltaNex.userRadios = new String[]{""};
            }
        }

    }

    /**
     * Appends a blank slot to the listed arrays. The new user's index is the old names length.
     */
    private static void addEmptyUser() {
        String[] temp = new String[PeltaNex.userNames.length + 1];
        System.arraycopy(PeltaNex.userNames, 0, temp, 0, PeltaNex.userNames.length);
        PeltaNex.userNames = temp;
        PeltaNex.userNames[PeltaNex.userNames.length - 1] = "";
        temp = new String[PeltaNex.userEmails.length + 1];
        System.arraycopy(PeltaNex.userEmails, 0, temp, 0, PeltaNex.userEmails.length);
        PeltaNex.userEmails = temp;
        PeltaNex.userEmails[PeltaNex.userEmails.length - 1] = "";
        temp = new String[PeltaNex.userPrefixes.length + 1];
        System.arraycopy(PeltaNex.userPrefixes, 0, temp, 0, PeltaNex.userPrefixes.length);
        PeltaNex.userPrefixes = temp;
        PeltaNex.userPrefixes[PeltaNex.userPrefixes.length - 1] = "";
        temp = new String[PeltaNex.userSuffixes.length + 1];
        System.arraycopy(PeltaNex.userSuffixes, 0, temp, 0, PeltaNex.userSuffixes.length);
        PeltaNex.userSuffixes = temp;
        PeltaNex.userSuffixes[PeltaNex.userSuffixes.length - 1] = "";
        temp = new String[PeltaNex.userDepartments.length + 1];
        System.arraycopy(PeltaNex.userDepartments, 0, temp, 0, PeltaNex.userDepartments.length);
        PeltaNex.userDepartments = temp;
        PeltaNex.userDepartments[PeltaNex.userDepartments.length - 1] = "";
        temp = new String[PeltaNex.userCodes.length + 1];
        System.arraycopy(PeltaNex.userCodes, 0, temp, 0, PeltaNex.userCodes.length);
        PeltaNex.userCodes = temp;
        PeltaNex.userCodes[PeltaNex.userCodes.length - 1] = "";
        temp = new String[PeltaNex.userRadios.length + 1];
        System.arraycopy(PeltaNex.userRadios, 0, temp, 0, PeltaNex.userRadios.length);
        PeltaNex.userRadios = temp;
        PeltaNex.userRadios[PeltaNex.userRadios.length - 1] = "";

    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // Actions and focus loss share one handler, so an edit is processed whichever event comes
        // first.
        manageInput(evt);
    }

    @Override
    public void focusGained(FocusEvent evt) {
    }

    @Override
    public void focusLost(FocusEvent evt) {
        manageInput(evt);
    }
}
