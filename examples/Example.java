/*
 * Builds a manager and prints its mechanisms, then creates a user name and a host-based service
 * name and canonicalizes each to Kerberos V5, printing each with its name type. The service's
 * mechanism name is exported, read back as an exported name and compared with the original. A
 * debug object with the context category switched on then writes one text line and the exported
 * token bytes.
 */
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSManagerImpl;

import java.util.Arrays;

import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Names through the GSS-API provider and its Kerberos V5 mechanism, and the debug trace.
 * Run after the build: java -cp target/classes examples/Example.java
 */
public class Example {
    public static void main(String[] args) throws Exception {
        GSSManagerImpl manager = new GSSManagerImpl();
        System.out.println("mechanisms: " + Arrays.toString(manager.getMechs()));

        // The Kerberos V5 mechanism OID; canonicalize binds each name to its element for this
        // mechanism.
        Oid krb5 = new Oid("1.2.840.113554.1.2.2");
        GSSName user = manager.createName("alice@EXAMPLE.COM", GSSName.NT_USER_NAME);
        GSSName service = manager.createName("HTTP@www.example.com", GSSName.NT_HOSTBASED_SERVICE);
        GSSName userMN = user.canonicalize(krb5);
        GSSName serviceMN = service.canonicalize(krb5);
        System.out.println("user: " + userMN + " (" + userMN.getStringNameType() + ")");
        System.out.println("service: " + serviceMN + " (" + serviceMN.getStringNameType() + ")");

        byte[] exported = serviceMN.export();
        // An exported name token carries its own mechanism OID, so reading it back takes no
        // mechanism argument.
        GSSName imported = manager.createName(exported, GSSName.NT_EXPORT_NAME);
        System.out.println("exported: " + exported.length + " bytes, read back as " + imported
                           + ", equal: " + imported.equals(serviceMN));

        Debug debug = new Debug();
        debug.set(Debug.OPTS_CAT_CONTEXT);
        debug.out(Debug.OPTS_CAT_CONTEXT, "a line of the context trace");
        debug.out(Debug.OPTS_CAT_CONTEXT, exported);
    }
}
