/*
 * Holds the settings record: server URL and type, credentials, selected blog ID, setup-progress
 * flags, install time and registration challenge and response. It persists itself as a fixed field
 * sequence through data streams. The flags bUserInfoEdited, bHostInfoEdited and bBlogSelected
 * record how far setup has got. Write and read failures are printed, not thrown.
 */
package org.tallatec.midlet2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.tallatec.kdb.KDbRecord;

public class TallatecPrefs extends KDbRecord {

    /**
     * Server type codes, kept in nBlogServerType and stored as an int.
     */
    public static final int SERVTYPE_MOV_TYP = 0;
    public static final int SERVTYPE_METAWEB = 1;
    public static final int SERVTYPE_BLOGGER = 2;

    public String sURL = "http://www.blog-host.example/cgi-bin/mt/mt-xmlrpc.cgi";
    public boolean bHostInfoEdited = false;
    public int nBlogServerType = SERVTYPE_MOV_TYP;

    public String sUsername = "sample-user";
    public String sPassword = "DEFAULT_PASSWORD_PLACEHOLDER";
    public boolean bUserInfoEdited = false;

    public String sCurBlogID = "2";
    public boolean bBlogSelected = false;

    /**
     * These two flags decide whether the challenge and response strings appear in the stream.
     */
    public boolean bChalGenerated = false;
    public boolean bRespReceived = false;

    public long installDate = 0;
    public boolean bDemoExpired = false;
    public String sRegChal = null;
    public String sRegResp = null;


//----------- initializer
    public TallatecPrefs() {
		super();

        // A record read from storage overwrites this with the stored install time.
        installDate = System.currentTimeMillis();
    }

//------ String representation
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("PrefsRecord \n");
        sb.append("URL: "); sb.append(sURL); sb.append("\n");
        sb.append("Username: "); sb.append(sUsername); sb.append("\n");
        sb.append("Password: "); sb.append(sPassword); sb.append("\n");

        sb.append("Cur Blog ID: "); sb.append(sCurBlogID); sb.append("\n");
        return sb.toString();
    }

//------ Prefs Persistence
    public void writeToStream(DataOutputStream dos) {
        try {
            // The field order and types here must match readFromStream exactly, since the stream
            // carries no field names.
            dos.writeUTF(sURL);
            dos.writeBoolean(bHostInfoEdited);
            dos.writeInt(nBlogServerType);

            dos.writeUTF(sUsername);
            dos.writeUTF(sPassword);
            dos.writeBoolean(bUserInfoEdited);

            dos.writeUTF(sCurBlogID);
            dos.writeBoolean(bBlogSelected);

            dos.writeBoolean(bDemoExpired);
            dos.writeLong(installDate);

            dos.writeBoolean(bChalGenerated);
            dos.writeBoolean(bRespReceived);
            // The challenge is written only when bChalGenerated is set, and the response only when
            // both flags are set, so a reader must test the same flags before reading them.
            if (bChalGenerated) {
                dos.writeUTF(sRegChal);
                if (bRespReceived) dos.writeUTF(sRegResp);
            }
        } catch (Exception ex) {
            System.err.println("write prefs ex: " + ex);
        }
    }

    public void readFromStream(DataInputStream dis) {
        try {
            sURL = dis.readUTF();
            bHostInfoEdited = dis.readBoolean();
            nBlogServerType = dis.readInt();

            sUsername = dis.readUTF();
            sPassword = dis.readUTF();
            bUserInfoEdited = dis.readBoolean();

            sCurBlogID = dis.readUTF();
            bBlogSelected = dis.readBoolean();

            bDemoExpired = dis.readBoolean();
            installDate = dis.readLong();

            bChalGenerated = dis.readBoolean();
            bRespReceived = dis.readBoolean();
            // Flags read just above decide whether the optional strings follow, which mirrors the
            // write side.
            if (bChalGenerated) {
                sRegChal = dis.readUTF();
                if (bRespReceived) sRegResp = dis.readUTF();
            }
        } catch (IOException ioEx) {
            // On an IOException, fields read so far keep their new values and the rest keep their
            // previous ones, so a short stream yields a mixed record.
            System.err.println("read prefs ioEx: " + ioEx);
        }

    }

}
