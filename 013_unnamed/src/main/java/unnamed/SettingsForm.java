/*
 * Builds one reusable lcdui Form whose items and commands are swapped for each numbered screen,
 * and turns the commands pressed on it into settings changes, navigation or network packets.
 * showScreen(state) empties the form, stores state in the static screenState, shows the form and
 * fills it; commandAction then branches on that same screenState, so the two must agree on every
 * number. All labels and messages come from a string array loaded in the constructor. The inputs
 * and commands are static fields, so the static sendMessage can read them. Each outgoing request
 * is written between NetClient.beginPacket and NetClient.enqueuePacket.
 */
package unnamed;

import code.GameProc;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The form is its own command listener, so every command on it arrives in commandAction, where the
 * displayable is this same form.
 */
public final class SettingsForm extends Form implements CommandListener{
    /**
     * Texts are looked up by position: entries 0 to 29 are read in the constructor and entries up
     * to 76 later. An array shorter than 77 entries throws ArrayIndexOutOfBoundsException when a
     * missing index is reached.
     */
    private String[] strings;
    private static String descriptionFile = "/itnal_formdes.properties";

    /**
     * Creates a new instance
     */
    public SettingsForm(){
        // Starts without a title; showScreen sets a title for each state.
        super(null);
        // strings is an instance field, so it is still null here and the file is read on every
        // construction.
        if(strings==null)
            strings = PropertyLoader.readPropertyArray(descriptionFile);

        // Each construction reassigns the shared static commands, fields and choices below, so
        // they belong to whichever instance was built last.
        startCommand = new Command(strings[0], Command.OK, 1);
        exitCommand = new Command(strings[1], Command.EXIT, 1);
        backCommand = new Command(strings[2], Command.BACK, 1);
        okCommand = new Command(strings[3], Command.OK, 1);
        submitCommand = new Command(strings[4], Command.ITEM, 1);
        clearServerCommand = new Command(strings[5], Command.ITEM, 2);
        appendCommand = new Command(strings[6], Command.ITEM, 2);
        clearListCommand = new Command(strings[7], Command.ITEM, 2);
        deleteSlotCommand = new Command(strings[8], Command.ITEM, 2);
        cancelItemCommand = new Command(strings[9], Command.ITEM, 2);

        // These maximum lengths bound the later checks: name up to 8 characters, password up to 10
        // digits, nick up to 4 characters, message up to 30 characters.
        nameField = new TextField(strings[10], "", 8, TextField.ANY);
        passwordField = new TextField(strings[11], "", 10, TextField.NUMERIC);
        nickField = new TextField(strings[12], "", 4, TextField.ANY);
        messageField = new TextField(strings[13], "", 30, TextField.ANY);
        typeChoice = new ChoiceGroup(strings[14], ChoiceGroup.EXCLUSIVE, new String[] {
            strings[15],strings[16],
            strings[17],strings[18],
            strings[19] }, null);
        // The suffix follows each numeral, giving "1"+suffix through "8"+suffix. Option index i
        // stands for a lineHeight of (i+1)*5, so the range is 5 to 40.
        String suffix = strings[20];
        levelChoice = new ChoiceGroup(strings[21], ChoiceGroup.EXCLUSIVE, new String[]{
            "1"+suffix, "2"+suffix, "3"+suffix, "4"+suffix,
            "5"+suffix, "6"+suffix, "7"+suffix, "8"+suffix}, null);
        modeChoice = new ChoiceGroup(strings[22], ChoiceGroup.EXCLUSIVE,
                 new String[] { strings[23],strings[24] }, null);
        // One two-option array is shared by the three flag choices, so each flag's selected index
        // is 0 or 1, which state 9 packs into bits.
        String[] options = new String[] { strings[25],strings[26] };
        flagChoice1 = new ChoiceGroup(strings[27], ChoiceGroup.EXCLUSIVE, options, null);
        flagChoice2 = new ChoiceGroup(strings[28], ChoiceGroup.EXCLUSIVE, options, null);
        flagChoice3 = new ChoiceGroup(strings[29]+":",ChoiceGroup.EXCLUSIVE, options,null);
        // Initial capacity 2, growing by 2. Holds the words listed on screen 10; clearListCommand
        // empties it.
        wordList = new Vector(2, 2);
        
        // Before the first showScreen, OK is the only command; clearForm removes it on every
        // showScreen.
        addCommand(okCommand);
        setCommandListener(this);
    }

    public static Command startCommand;
    public static Command exitCommand;
    public static Command okCommand;
    public static Command backCommand;
    public static Command submitCommand;
    public static Command clearServerCommand;
    public static Command clearListCommand;
    public static Command appendCommand;
    public static Command deleteSlotCommand;
    public static Command cancelItemCommand;
    public static TextField nameField;
    public static TextField passwordField;
    public static TextField nickField;
    public static TextField messageField;
    public static ChoiceGroup typeChoice;
    public static ChoiceGroup levelChoice;
    public static ChoiceGroup modeChoice;
    public static ChoiceGroup flagChoice1;
    public static ChoiceGroup flagChoice2;
    public static ChoiceGroup flagChoice3;
    public static Vector wordList;
    /**
     * Set when screen 10 opens and cleared by clearListCommand.
     */
    public static boolean editingList;
    /**
     * Set by every showScreen; nothing in this class clears it.
     */
    public static boolean formShown;
    /**
     * Written by showScreen and read by commandAction to decide what a command means.
     */
    public static short screenState;
    
    /**
     * Clears the form, then builds the title, items and commands for one state. States 0 to 10 and
     * 12 to 14 have layouts. Any other value leaves an empty form with the previous title and no
     * commands.
     */
    public final void showScreen(short state){
        // The same form object is reused for every screen, so the previous screen's items and
        // commands must go first or they would pile up.
        clearForm();

        // Turned off for every state; only state 10 turns it back on below.
        GameScreen.enabled = false;
        formShown = true;
        GameProc.display.setCurrent(this);
        // Recorded so commandAction reads later commands against this layout.
        screenState = state;
        if(state==0){
            setTitle(strings[30]);
            append(strings[31]);                
            addCommand(okCommand);
        }else if(state==14){
            setTitle(strings[32]);
            append(strings[33]);
            // Shows the current maxLevel. In commandAction, modeChoice index 0 lowers it and index
            // 1 raises it.
            append(strings[34]+GameScreen.maxLevel+strings[35]+"\n");
            append(modeChoice);
            addCommand(backCommand);
            addCommand(okCommand);
        }else if(state==12){
            setTitle(strings[36]);
            append(levelChoice);
            // Maps lineHeight back to an option: 15 gives 15/5-1 = 2, the third option. A
            // lineHeight below 5 or above 44 gives an index outside 0 to 7, which setSelectedIndex
            // rejects with IndexOutOfBoundsException.
            levelChoice.setSelectedIndex((GameScreen.lineHeight/5)-1, true);
            addCommand(backCommand);
            addCommand(okCommand);
        }else if(state==13){
            setTitle(strings[37]);
            append(strings[38]);
            addCommand(okCommand);
        }else if(state==1){
            setTitle(strings[39]);
            append(strings[40]);
            // This state offers only Start and Exit, with no Back.
            addCommand(startCommand);
            addCommand(exitCommand);
        }else if(state==2){
            setTitle(strings[41]);
            append(nameField);
            append(passwordField);
            addCommand(backCommand);
            addCommand(okCommand);
        }else if(state==3){
            setTitle(strings[42]);
            // The cast only fixes which saveProfile overload receives the null first argument.
            RecordStores.saveProfile((InputGrid) null, null, null);
            append(nameField);
            append(passwordField);
            addCommand(backCommand);
            addCommand(okCommand);
        }else if(state==4){
            setTitle(strings[43]);
            append(nickField);
            append(strings[44]);
            addCommand(backCommand);
            addCommand(okCommand);
        }else if(state==5){
            addCommand(backCommand);
            addCommand(okCommand);
            setTitle(strings[45]);
            append(messageField);
            // Cleared on every opening. The label is not reset here, so a label set by state 6 or
            // 8 carries over.
            messageField.setString("");
        }else if(state==6){
            setTitle(strings[46]);
            append(nickField);
            append(messageField);
            // The label change stays on the shared static field for later screens, because no
            // branch restores the label.
            messageField.setLabel(strings[47]);
            messageField.setString("");
            addCommand(backCommand);
            addCommand(okCommand);
        }else if(state==7){
            setTitle(strings[48]);
            append(nickField);
            addCommand(backCommand);
            addCommand(okCommand);
        }else if(state==8){
               // This layout has three items (message, nick, type), so commandAction places
               // validation text at index 3.
               setTitle(strings[49]);
               append(messageField);
               append(nickField);
               append(typeChoice);
               messageField.setLabel(strings[50]);
               messageField.setString("");
               addCommand(backCommand);
               addCommand(okCommand);
        }else if(state==9){
            setTitle(strings[51]);
            append(flagChoice1);
            append(flagChoice2);
            append(flagChoice3);
            addCommand(backCommand);
            addCommand(okCommand);
        }else if(state==10){
            setTitle(strings[52]);
            // Unlike the other states, this one leaves GameScreen enabled while the list editor is
            // open.
            editingList = true;
            GameScreen.enabled = true;
            removeCommand(okCommand);
            removeCommand(backCommand);
            append(messageField);
            messageField.setString("");
            // Walks from the last element down to 0, so the most recently added word is listed
            // first, each on its own line.
            for(byte i=(byte) (wordList.size()-1); i>=0; i--){
                append((String) wordList.elementAt(i)+"\n");
            }
            // Four list commands replace OK and Back. Within commandAction, only clearListCommand
            // leaves this screen.
            addCommand(submitCommand);
            addCommand(appendCommand);
            addCommand(clearServerCommand);
            addCommand(clearListCommand);
        }
    }

    /**
     * Deletes items from last to first so each delete(i) index is still valid as the form shrinks.
     * Then removes all ten commands; under MIDP, removing a command that is not present has no
     * effect. Exceptions are printed and swallowed so showScreen can continue.
     */
    private void clearForm(){
        try {
            for(int i=size()-1; i>=0; i--){
                delete(i);
            }
        }catch(Exception e){ e.printStackTrace(); }
        try{
            removeCommand(startCommand);
            removeCommand(exitCommand);
            removeCommand(backCommand);
            removeCommand(okCommand);
            removeCommand(submitCommand);
            removeCommand(clearServerCommand);
            removeCommand(appendCommand);
            removeCommand(clearListCommand);
            removeCommand(deleteSlotCommand);
            removeCommand(cancelItemCommand);
        }catch(Exception e){ e.printStackTrace(); }
    }
    
    /**
     * Sends a chat packet 121 whose sub-code follows the selected type: 0 to 0, 1 to 4 with the
     * nick first, 2 to 5, 3 to 6, 4 to 1. Example: type 1, nick "ab", message "hi", subject "x"
     * sends 121, byte 4, "ab", "hix". No nick check is done here. Any other index sends nothing.
     */
    public static void sendMessage(String subject){
        byte type;
        DataOutputStream ds;
        type = (byte) typeChoice.getSelectedIndex();
        String nickName = nickField.getString().trim();
        String message = messageField.getString().trim();
        // subject is appended after trimming, so nothing separates it from the text and its own
        // spaces are kept.
        message += subject;
        if(type==0){
            try {
                ds = NetClient.beginPacket((short) 121);
                ds.writeByte(0);
                ds.writeUTF(message);
                // An I/O failure is only printed; the caller is not told whether the packet was
                // queued.
                NetClient.enqueuePacket();
            }catch (IOException e){ e.printStackTrace(); }
        }else if(type==1){
            try {
                ds = NetClient.beginPacket((short) 121);
                ds.writeByte(4);
                ds.writeUTF(nickName);
                ds.writeUTF(message);
                NetClient.enqueuePacket();
            }catch (IOException e){ e.printStackTrace(); }
        }else if(type==2){
            // With no menuLabels[0], type 2 is silently dropped. State 8 of commandAction checks
            // the same condition first and shows a notice instead.
            if(GameScreen.menuLabels[0]!=null){
                try {
                    ds = NetClient.beginPacket((short) 121);
                    ds.writeByte(5);
                    ds.writeUTF(message);
                    NetClient.enqueuePacket();
                }catch (IOException e){ e.printStackTrace(); }
            }
        }else if(type==3){
            try {
                ds = NetClient.beginPacket((short) 121);
                ds.writeByte(6);
                ds.writeUTF(message);
                NetClient.enqueuePacket();
            }catch (IOException e){ e.printStackTrace(); }
        }else if(type==4){
            try {
                ds = NetClient.beginPacket((short) 121);
                ds.writeByte(1);
                ds.writeUTF(message);
                NetClient.enqueuePacket();
            }catch (IOException e){ e.printStackTrace(); }
        }
    }

    /**
     * Dispatches on screenState rather than on the displayable. Most branches validate input and
     * then either show one error text after the inputs or send a packet and return to the game
     * canvas.
     */
    public final void commandAction(Command command,
                              Displayable displayable){
        int length;
        Form form = (Form) displayable;
        DataOutputStream ds;
        byte type, team;
        // Any command on state 0 resets the menu with state -1 and shows it.
        if(screenState==0){
                MenuState.showState((short) -1);
                GameProc.display.setCurrent(GameProc.menu);
        }else if(screenState==14){
            // Back skips every change but still returns to the game canvas below.
            if(command==okCommand){
                length = modeChoice.getSelectedIndex();
                // Index 0 lowers maxLevel, but not below 0. Otherwise maxLevel is raised up to
                // (screenHeight-40)/GameScreen2.lineHeight; with 320 and 20 that cap is 14. Each
                // change is saved together with GameScreen.lineHeight.
                if(length==0){
                    if(GameScreen.maxLevel>0){
                        GameScreen.maxLevel--;
                        RecordStores.saveSettings(GameScreen.maxLevel, GameScreen.lineHeight);
                        // If maxLevel drops below bannerMode, bannerMode is clamped to it and
                        // bottomY is recomputed.
                        if(GameScreen.bannerMode > GameScreen.maxLevel){
                            GameScreen.bannerMode = GameScreen.maxLevel;
                            // Example: screenHeight 320, lineHeight 20, bannerMode 3 gives
                            // 320-60-35+8 = 233.
                            GameScreen.bottomY = (short) (GameScreen2.screenHeight -
                                     (GameScreen2.lineHeight * GameScreen.bannerMode) - 35 + 8);
                        }
                    }
                }else{
                    if(GameScreen.maxLevel < ((GameScreen2.screenHeight - 40) / GameScreen2.lineHeight)){
                        GameScreen.maxLevel++;
                        RecordStores.saveSettings(GameScreen.maxLevel, GameScreen.lineHeight);
                    }
                }
            }
            GameProc.showGameCanvas();
        }else if(screenState==12){
            if(command==okCommand){
                length = levelChoice.getSelectedIndex();
                // Index 0 gives 5 and index 3 gives 20; the largest value, 40, fits in a byte.
                GameScreen.lineHeight = (byte) ((length+1)*5);
                RecordStores.saveSettings(GameScreen.maxLevel, GameScreen.lineHeight);
            }
            GameProc.showGameCanvas();
        }else if(screenState==13){
            // State 13 offers only OK, and any command shuts the application down.
            GameProc.getInstance().shutdown();
        }else if(screenState==1) {
            if(command==startCommand){
               // Saves the value "1" through RecordStores, then switches to state 13, whose OK
               // shuts down.
               RecordStores.saveValue("1");
               showScreen((short) 13);
            }else if(command==exitCommand){
                GameProc.getInstance().shutdown();
            }
        }else if(screenState==2){
            if(command==okCommand){
                // The name needs at least 3 characters; "ab" fails. Name and password are items 0
                // and 1, so size 2 means no message is shown yet and the first text is appended.
                // Otherwise the message at index 2 is replaced by the alternate text, so at most
                // one message is shown.
                if(nameField.size()<3){
                    if(form.size()==2)
                        append(strings[53]);
                    else{
                        form.delete(2);
                        append(strings[54]);
                    }
                    return;
                }
                // The password needs at least 4 digits, with the same one-message slot at index 2.
                if(passwordField.size()<4){
                    if(form.size()==2)
                        append(strings[55]);
                    else{
                        form.delete(2);
                        append(strings[56]);
                    }
                    return;
                }
                // The connection starts before the packet is begun. Packet 100 carries the three
                // GameProc client bytes, then the trimmed name and password. connecting is cleared
                // and scoreLimit set to 100 before sending.
                try {
                    NetClient.start();
                    GameScreen2.connecting = false;
                    GameProc.scoreLimit = 100;
                    ds = NetClient.beginPacket((short) 100);
                    ds.writeByte(GameProc.clientHigh);
                    ds.writeByte(GameProc.clientLow);
                    ds.writeByte(GameProc.clientDepth);
                    ds.writeUTF(nameField.getString().trim());
                    ds.writeUTF(passwordField.getString().trim());
                    NetClient.enqueuePacket();
                    RecordStores.saveProfile(null, null, null);
                }catch (IOException e){ e.printStackTrace(); }
                // OK is removed even if sending failed, so the request cannot be sent twice from
                // this form; Back still leads to the menu.
                form.removeCommand(okCommand);
            }else if(command==backCommand){
                GameProc.display.setCurrent(GameProc.menu);
            }
        }else if(screenState==3){
            if(command==okCommand){
                if(nameField.size()<3){
                    if(form.size()==2)
                        append(strings[57]);
                    else{
                        form.delete(2);
                        append(strings[58]);
                    }
                    return;
                }
                if(passwordField.size()<4){
                    if(form.size()==2)
                        append(strings[59]);
                    else{
                        form.delete(2);
                        append(strings[60]);
                    }
                    return;
                }
                // Same checks as state 2. Here the request is packet 101, with a trailing byte 2
                // after the password.
                form.removeCommand(okCommand);
                try {
                    NetClient.start();
                    GameScreen2.connecting = false;
                    GameProc.scoreLimit = 100;
                    ds = NetClient.beginPacket((short) 101);
                    ds.writeByte(GameProc.clientHigh);
                    ds.writeByte(GameProc.clientLow);
                    ds.writeByte(GameProc.clientDepth);
                    ds.writeUTF(nameField.getString().trim());
                    ds.writeUTF(passwordField.getString().trim());
                    ds.writeByte(2);
                    NetClient.enqueuePacket();
                    RecordStores.saveProfile(null, null, null);
                }catch (IOException e){ e.printStackTrace(); }
            }else if(command==backCommand){
                GameProc.display.setCurrent(GameProc.menu);
            }
        }else if(screenState==4){
            if(command==okCommand){
                // A nick of 2 to 4 characters opens menu state 4. With 0 or 1 characters the field
                // is cleared and the form stays.
                length = (byte) nickField.getString().trim().length();
                if(length>1){
                    if(length<=4){
                        GameProc.menu.screenState = 4;
                        MenuState.showState((short) 4);
                        GameProc.display.setCurrent(GameProc.menu);
                    }
                }else{
                    nickField.setString("");
                }
            }else if(command==backCommand){
                // Back returns to menu state 2, setting both the menu's own screenState and
                // MenuState.
                GameProc.menu.screenState = 2;
                MenuState.showState((short) 2);
                GameProc.display.setCurrent(GameProc.menu);
            }
        }else if(screenState==6){
            if(command==okCommand){
                // Nick and message must each be longer than one character. They are items 0 and 1,
                // so the error slot is index 2.
                if(nickField.getString().trim().length()<=1){
                    if(form.size()==2)
                        append(strings[61]);
                    else{
                        form.delete(2);
                        append(strings[62]);
                    }
                    return;
                }
                if(messageField.getString().trim().length()<=1){
                    if(form.size()==2)
                        append(strings[63]);
                    else{
                        form.delete(2);
                        append(strings[64]);
                    }
                    return;
                }
                // Only sends when leftFrame exists; otherwise OK does nothing and the form stays.
                // The text joins nick and message with "#@@#", e.g. "ab#@@#hello", after the
                // target id.
                if(GameScreen.leftFrame!=null){
                    try {
                        ds = NetClient.beginPacket((short) 121);
                        ds.writeByte(3);
                        ds.writeInt(GameScreen.leftFrame.targetId);
                        ds.writeUTF(""+nickField.getString().trim()+
                         "#@@#"+messageField.getString().trim());
                        NetClient.enqueuePacket();
                    }catch (IOException e){ e.printStackTrace(); }
                    MenuState.showState((short) 100);
                    GameProc.showGameCanvas();
                }
            }else if(command==backCommand){
                GameProc.showGameCanvas();
            }
        }else if(screenState==5){
            if(command==okCommand){
                String message = messageField.getString().trim();
                // An empty message shows an error only while the form holds just messageField, so
                // the error is appended at most once.
                if(message.equals("")){
                    if(form.size()<2)
                        append(strings[65]);
                    return;
                }
                try {
                    // A pending lastKey2 takes priority: packet 130 carries that byte and the
                    // message, then lastKey2 is reset to -1 so the next message takes the 121
                    // path.
                    if(GameScreen.lastKey2!=-1 ){
                        ds = NetClient.beginPacket((short) 130);
                        ds.writeByte(GameScreen.lastKey2);
                        ds.writeUTF(message);
                        NetClient.enqueuePacket();
                        GameScreen.lastKey2 = -1;
                    }else{
                        ds = NetClient.beginPacket((short) 121);
                        // The current room id is used first. Otherwise leftFrame kind 0 sends
                        // sub-code 3 with its target id, and kind 1 sends sub-code 4 with its name
                        // and the message followed by "00". With no target, message state 81 is
                        // shown instead of sending.
                        if(GameScreen.currentRoomId!=-1){
                            ds.writeByte(3);
                            ds.writeInt(GameScreen.currentRoomId);
                            ds.writeUTF(message);
                            NetClient.enqueuePacket();
                        }else if(GameScreen.leftFrame!=null){
                            if(GameScreen.leftFrame.kind==0){
                                ds.writeByte(3);
                                ds.writeInt(GameScreen.leftFrame.targetId);
                                ds.writeUTF(message);
                                NetClient.enqueuePacket();
                            }else if(GameScreen.leftFrame.kind==1){
                                ds.writeByte(4);
                                ds.writeUTF(GameScreen.leftFrame.name);
                                ds.writeUTF(""+message+"00");
                                NetClient.enqueuePacket();
                            }
                        }else{
                            MenuState.showMessageState((short) 81, strings[66]);
                        }

                    }
                    // Returns to the game canvas after each of these paths, including the one
                    // without a target.
                    GameProc.showGameCanvas();
                }catch (Exception e){ e.printStackTrace(); }
            }else if(command==backCommand){
                GameProc.showGameCanvas();
            }
        }else if(screenState==7){
            if(command==okCommand){
                // Nothing is sent here: a nick longer than one character just returns to the
                // canvas. Otherwise the error is appended once, while the form holds only the nick
                // field.
                if(nickField.getString().trim().length()>1){
                    GameProc.showGameCanvas();
                }else{
                    if(form.size()==1)
                        append(strings[67]);
                    return;
                }
            }else if(command==backCommand){
                GameProc.showGameCanvas();
            }
        }else if(screenState==8){
            // Back leaves at once; any other command goes on to validation.
            if(command==backCommand){
                GameProc.showGameCanvas();
                return;
            }
            type = (byte) typeChoice.getSelectedIndex();
            String nickName = nickField.getString().trim();
            // The nick is required only for type 1, the one type whose packet carries a nick.
            // Errors use slot index 3, after the three inputs.
            if(nickName.length()<1){
                if(type==1){
                    if(form.size()==3)
                        append(strings[68]);
                    else{
                        delete(3);
                        append(strings[69]);
                    }
                    return;
                }
            }
            String message = messageField.getString().trim();
            // A message is required for every type.
            if(message.equals("")){
                if(form.size()==3)
                    append(strings[70]);
                else{
                      delete(3);
                      append(strings[71]);
                }
                return;
            }
            // Type 2 needs menuLabels[0]. Without it, the game screen is given a notice and
            // nothing is sent.
            if(type==2 && GameScreen.menuLabels[0]==null){
                GameScreen.enqueueMessage(strings[72], 0);
                GameProc.showGameCanvas();
                return;
            }
            // Nothing is sent here; the game screen sees facePickerOpen and facePickerState 1 and
            // carries on the send, presumably through sendMessage.
            GameScreen.facePickerOpen = true;
            GameScreen.facePickerState = 1;
            GameProc.showGameCanvas();
        }else if(screenState==8){
            if(command==okCommand){
                type = (byte) typeChoice.getSelectedIndex();
                String nickName = nickField.getString().trim();
                if(nickName.length()<=1){
                    if(type==1){
                        if(form.size()==3)
                            append(strings[73]);
                        else{
                            delete(3);
                            append(strings[74]);
                        }
                        return;
                    }
                }
                String message = messageField.getString().trim();
                if(message.equals("")){
                    if(form.size()==3)
                        append(strings[75]);
                    else{
                          delete(3);
                          append(strings[76]);
                    }
                    return;
                }
                if(type==0){
                    try {
                        ds = NetClient.beginPacket((short) 121);
                        ds.writeByte(0);
                        ds.writeUTF(message);
                        NetClient.enqueuePacket();
                    }catch (IOException e){ e.printStackTrace(); }
                }else if(type==1){
                    try {
                        ds = NetClient.beginPacket((short) 121);
                        ds.writeByte(4);
                        ds.writeUTF(nickName);
                        ds.writeUTF(message);
                        NetClient.enqueuePacket();
                    }catch (IOException e){ e.printStackTrace(); }
                }else if(type==2){
                    if(GameScreen.menuLabels[0]!=null){
                        try {
                            ds = NetClient.beginPacket((short) 121);
                            ds.writeByte(5);
                            ds.writeUTF(message);
                            NetClient.enqueuePacket();
                        }catch (IOException e){ e.printStackTrace(); }
                    }
                }else if(type==3){
                    try {
                        ds = NetClient.beginPacket((short) 121);
                        ds.writeByte(6);
                        ds.writeUTF(message);
                        NetClient.enqueuePacket();
                    }catch (IOException e){ e.printStackTrace(); }
                }else if(type==4){
                    try {
                        ds = NetClient.beginPacket((short) 121);
                        ds.writeByte(1);
                        ds.writeUTF(message);
                        NetClient.enqueuePacket();
                    }catch (IOException e){ e.printStackTrace(); }
                }
                GameProc.showGameCanvas();
                GameProc.showGameCanvas();
            }else if(command==backCommand){
                GameProc.showGameCanvas();
            }
        }else if(screenState==9){
            if(command==okCommand){
                // Each flag is 0 or 1, so the packed byte runs from 0 to 7; for example flags 1,
                // 0, 1 give 1+0+4 = 5.
                type = (byte) flagChoice1.getSelectedIndex();
                team = (byte) flagChoice2.getSelectedIndex();
                byte pvplock = (byte) flagChoice3.getSelectedIndex();
                flagChoice1.setSelectedIndex(type, true);
                flagChoice2.setSelectedIndex(team, true);
                flagChoice3.setSelectedIndex(pvplock, true);
                // pack the three selections into one flag byte
                type = (byte) (type + (team*2) + (pvplock*4));
                try {
                    // The packed flags travel as the single body byte of packet 124.
                    ds = NetClient.beginPacket((short) 124);
                    ds.writeByte(type);
                    NetClient.enqueuePacket();
                }catch (IOException e){ e.printStackTrace(); }
                GameProc.showGameCanvas();
            }else if(command==backCommand){
                GameProc.showGameCanvas();
            }
        }else if(screenState==10){
            // All list commands use packet 168 with a sub-code: clear list 4, submit 2, append 3,
            // clear server 5 followed by byte 1. Clear list also ends editing, disables GameScreen
            // again, empties the local wordList and leaves the form.
            if(command==clearListCommand){
                try {
                    ds = NetClient.beginPacket((short) 168);
                    ds.writeByte(4);
                    NetClient.enqueuePacket();
                }catch (IOException e){ e.printStackTrace(); }
                editingList = false;
                GameScreen.enabled = false;
                wordList.removeAllElements();
                GameProc.showGameCanvas();
            }else if(command==submitCommand){
                // Submit accepts any non-empty trimmed text and keeps the form open. wordList is
                // not changed here, so the shown list changes only when showScreen(10) runs again.
                String word = messageField.getString().trim();
               if(!word.equals("")){
                    try {
                        ds = NetClient.beginPacket((short) 168);
                        ds.writeByte(2);
                        ds.writeUTF(messageField.getString().trim());
                        NetClient.enqueuePacket();
                    }catch (IOException e){ e.printStackTrace(); }
                    messageField.setString("");
                }
            }else if(command==appendCommand){
                String word = messageField.getString().trim();
                // Append accepts only 1 to 4 characters; "abcde" is ignored and left in the field.
                if(!word.equals("") && word.length()<=4){
                    try {
                        ds = NetClient.beginPacket((short) 168);
                        ds.writeByte(3);
                        ds.writeUTF(messageField.getString().trim());
                        NetClient.enqueuePacket();
                    }catch (IOException e){ e.printStackTrace(); }
                    messageField.setString("");
                }
            }else if(command==clearServerCommand){
                // Clearing on the server leaves the local wordList and editingList unchanged, and
                // the form stays open.
                try {
                    ds = NetClient.beginPacket((short) 168);
                    ds.writeByte(5);
                    ds.writeByte(1);
                    NetClient.enqueuePacket();
                }catch (IOException e){ e.printStackTrace(); }
            }
        }
    }
}
