/*
 * Serves as a server-side program object whose public methods each take a Context and string
 * arguments and operate on the PLM dictionary and its schema: cache invalidation, export of the
 * dictionary definition stream, one-shot schema migrations, vault reset and attribute propagation.
 * Three migrations (multivalue attributes, short names, IRPCCusto cleanup) share one flow: refuse
 * to run inside an open transaction, create or read a marker business object whose MigrationStatus
 * moves NOT_STARTED to ON_GOING to FINISHED, build an MQL script from package queries, write it to
 * a temp directory, run it, then mark FINISHED in a new transaction. The SyncSpec migration uses
 * the same marker helpers but updates paths directly in batched transactions. The dictionary
 * handle made in the constructor is the only instance state, and propagateProperties and
 * getTypesExt share parseArguments for their options.
 */
import com.dassault_systemes.iPLMBusinessLogicsOnTypes.PLMBusinessLogicsOnTypes;
import com.dassault_systemes.iPLMDictionary.core.implementation.IPLMCoreDictionaryImpl;
import com.dassault_systemes.iPLMDictionaryCoreItf.IPLMDictionaryCoreFactory;
import com.dassault_systemes.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.dassault_systemes.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.dassault_systemes.iPLMDictionaryUnification.implementation.m1.IPLMDictionaryMqlCommand;
import com.dassault_systemes.iPLMDictionary_ws.util.IPLMDicoUtils;
import com.dassault_systemes.knowledge_itfs.IKweInstance;
import com.matrixone.jsystem.util.Sys;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.PathQuery;
import matrix.db.PathQueryIterator;
import matrix.db.PathWithSelect;
import matrix.db.Query;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances are built per invocation with a Context and argument array; the only per-instance
 * state is the dictionary handle, while marker names and logger names are class constants shared
 * by all methods.
 */
public class emxPLMDictionaryProgram_mxJPO {

    /**
     * Set once in the constructor and read by invalidateCache and removeIRPCCustoFromERPackages;
     * the other methods reach the dictionary through their own factories or utilities.
     */
    private IPLMDictionaryPublicItf _dico = null;
    /**
     * Logger name used by invalidateCache and resetVaultToDefault; each migration below has its
     * own logger name, so its debug output can be switched on separately.
     */
    private static String _traceName = "PLMDictionaryJPO";
    private static String _traceMigrMVal = "PLMDictionaryMigrMVal";
    private static String _traceMigrNoName = "PLMDictionaryMigrNoName";
    private static String _traceMigrNoBasics = "PLMDictionaryMigrNoBasics";
    private static String _traceRemoveIRPCCusto = "PLMDictionaryRemoveIRPCCusto";

    /**
     * Evaluated once when the class loads: any non-null result for NO_ENABLE_MULTI_VAULT, whatever
     * its content, turns resetVaultToDefault into an immediate return of 0 for the life of the
     * JVM.
     */
    private static final boolean isResetVaultDeactivated = Sys.getEnvEx("NO_ENABLE_MULTI_VAULT") != null;

    /**
     * The context and arguments are not used here; the factory's dictionary is cast to the public
     * interface so that later calls can use invalidate and isIRPCCustoPackage.
     */
    public emxPLMDictionaryProgram_mxJPO(Context context, String[] args) throws Exception {

        IPLMDictionaryPublicFactory factory = new IPLMDictionaryPublicFactory();
        _dico = (IPLMDictionaryPublicItf) factory.getDictionary();
    }

    /**
     * Always returns 0: any exception from the dictionary is logged at debug level and its stack
     * trace printed, so the caller cannot tell from the return value whether the cache was reset.
     */
    public int invalidateCache(Context context, String[] args) throws MatrixException {

        Logger lo = LoggerFactory.getLogger(_traceName);
        lo.debug("invalidateCache : IPLMDictionaryPublicFactory got.");

        try {
            lo.debug("invalidateCache : PLMDictionary got.");
            _dico.invalidate(context, 32);
            // The thread id is put in the console message so that concurrent invocations can be
            // told apart in shared server output.
            long threadUID = Thread.currentThread().getId();
            System.out.println("Thread '" + threadUID + "' INFO: PLMDictionary cache reseted.");
        } catch (Exception ex) {
            lo.debug("invalidateCache : Cannot get PLMdictionary  ");
            ex.printStackTrace();
        }

        return 0;
    }

    /**
     * Returns the PLM dictionary definition stream as bytes.
     */
    public byte[] buildDefinitionstream(Context context, String[] args) throws MatrixException {

        // Builds the stream from the core factory rather than the public handle in _dico; the two
        // empty lists and the false flag are passed through unchanged to buildDefinitionStream.
        System.out.println("get the PLM Dictionary Stream through JPO (Start)");

        IPLMDictionaryCoreFactory factory = new IPLMDictionaryCoreFactory();
        // The stream is written into memory, so the whole definition is held as one String before
        // conversion; closing a StringWriter keeps its buffer readable.
        StringWriter pw = new StringWriter();

        try {
            factory.getDictionary().buildDefinitionStream(context, new ArrayList(), new ArrayList(), pw, false);
            pw.flush();
            pw.close();
            System.out.println("get the PLM Dictionary Stream through JPO (End)");
            // getBytes without a charset encodes with the JVM default encoding, so callers must
            // decode with the same charset.
            return pw.getBuffer().toString().getBytes();
        } 
        catch (Exception ex) {
            // Any failure, checked or not, is rethrown unchecked with the cause's text only in the
            // message; the original stack trace is not attached as a cause.
            throw new RuntimeException("Unable to get dictionary stream: "+ex);
        }
    }

    /**
     * Marker objects are business objects of this type with revision "---" in vault vplm; each
     * migration uses its own marker name, and MX_MIGSTATUS_ATTR stores its progress.
     */
    private static final String MARKER_TYPE                 = "VPLMDataMigration";
    private static final String MARKER_NAME                 = "KWDDMAMValAttributes";
    private static final String MX_MIGSTATUS_ATTR           = "VPLMsys/MigrationStatus";
    /**
     * Status values move in one direction: createMarker writes NOT_STARTED, a run switches it to
     * ON_GOING before doing work, and only a run that reaches the end writes FINISHED.
     */
    private static final String NOT_STARTED                 = "NOT_STARTED";
    private static final String FINISHED_STATUS             = "FINISHED";
    private static final String ON_GOING                    = "ON_GOING";

    /**
     * Converts attributes whose values are stored on companion relationships into multivalue
     * attributes; the marker makes a second call a no-op once FINISHED, while an ON_GOING marker
     * lets a rerun redo the scan and script.
     */
    public int migrMValAttributes(Context context, String[] args) throws Exception
    {
        Logger lo = LoggerFactory.getLogger(_traceMigrMVal);
        lo.debug("migrMValAttributes : Start.");

        // checks
        if (context.isTransactionActive()){
            System.err.println("TRANSACTION MUST NOT BE ALREADY STARTED!! ");
            throw new Exception("TRANSACTION MUST NOT BE ALREADY STARTED!! ");
        }

        context.setApplication("VPLM");
        context.start(true, true, true);

        // A missing marker is created inside the same update transaction, so the status read just
        // below sees NOT_STARTED on a first run.
        if( null == getMarker(context, MARKER_NAME) ){
            createMarker(context, MARKER_NAME);
        }

        String status = getMigrationStatus(context, MARKER_NAME);
        // FINISHED aborts the marker transaction and returns 0, so repeated calls are harmless; an
        // ON_GOING status falls through unchanged and the migration runs again.
        if (FINISHED_STATUS.equals(status)) {
            String msg = "\n\n ENOVIA KWD/DMA multivalutated attributes migration already executed...\n\n";
            System.err.println(msg);
            lo.debug(msg);
            context.abort();
            return 0;
        }
        else if (NOT_STARTED.equals(status)) {
            setMigrationStatus(context, MARKER_NAME, ON_GOING);
        }
        // The ON_GOING status is committed before any schema work, so it stays recorded even if
        // the scan or the script later fails.
        context.commit();

        // main migration loop
        Map owners = new HashMap(); // attName -> owner

        IPLMDictionaryMqlCommand query = new IPLMDictionaryMqlCommand();
        IPLMDictionaryMqlCommand queryAtt = new IPLMDictionaryMqlCommand();
        IPLMDictionaryMqlCommand queryRel = new IPLMDictionaryMqlCommand();
        IPLMDictionaryMqlCommand cmd = new IPLMDictionaryMqlCommand();
        // query looks for custom packages with IRPCCusto set to TRUE
        query.append("list package VPLMpac/* where 'property[IRPCCusto].value==\"TRUE\"' select member dump;");
        lo.debug("migrMValAttributes : Start.");
        List packList = query.tokenizedMql(context, "\n");
        lo.debug("migrMValAttributes : # of objets to review " + packList.size() + ".");
        Iterator packIt = packList.iterator();
        while (packIt.hasNext()){
            String pack = (String)packIt.next();
            // With returnDelims true the commas come back as separate tokens; they match none of
            // the prefixes below and are dropped by the continue.
            StringTokenizer st = new StringTokenizer(pack, ",", true);
            while ( st.hasMoreElements() ) {
                String s = st.nextToken();
                // Only types, interfaces and relationships that pass isAnInstance are scanned; for
                // example "relationship VPLMrel/Link" (one slash) is kept while "relationship
                // VPLMrel/Part/Color" (two slashes) is skipped.
                if (s.startsWith("type ") || 
                    s.startsWith("interface ") || 
                    (s.startsWith("relationship ") && isAnInstance(s))){
                    // managed
                } else
                    continue;

                // Prints the member's own immediate attribute names, one list entry per attribute,
                // so inherited attributes are not considered here.
                queryAtt.append("print " + s + " select " + "immediateattribute.name" + " dump |;");
                List immAttList = queryAtt.tokenizedMql(context);
                Iterator immAttIt = immAttList.iterator();
                while (immAttIt.hasNext()){
                    String immAtt = (String)immAttIt.next();
                    // An attribute counts as relationship-backed when the relationship of the same
                    // path exists, e.g. "VPLMatt/Part/Color" is checked against
                    // "VPLMrel/Part/Color"; an empty list result means no such relationship.
                    String relName = immAtt.replaceFirst("VPLMatt/", "VPLMrel/");
                    queryRel.append("list relationship " + relName + ";");
                    // rel with att name exist
                    if ( !queryRel.mql(context).isEmpty() ){
                        // Assumes the attribute name has at least two slashes: for
                        // "VPLMatt/Part/Color", owner is "Part" and attName is "Color"; a shorter
                        // name would make tokens[2] throw.
                        String[] tokens = immAtt.split("/");
                        String owner = tokens[1];
                        String attName = tokens[2];

                        String atname = "";
                        // The map stores the admin name without its keyword, e.g. "type
                        // VPLMtyp/Part" becomes "VPLMtyp/Part"; atname only feeds the debug
                        // message below.
                        if (s.startsWith("type")){
                            atname = "type ";
                            owners.put(attName, s.replace("type ", ""));
                        } else if (s.startsWith("interface")){
                            atname = "extension ";
                            owners.put(attName, s.replace("interface ", ""));
                        } else {
                            atname = "instance ";
                            owners.put(attName, s.replace("relationship ", ""));
                        }
                        lo.debug("migrMValAttributes :" + attName + " is a multival att, it is owned by the " + atname + " " + owner);
                    }
                }
            }
        }

        // script construction
        String script="";
        // One script block is generated per map entry, each self-contained, so blocks can be read
        // and replayed independently from the written file.
        for (Iterator idx = owners.entrySet().iterator(); idx.hasNext(); ) {

            Map.Entry att = (Map.Entry) idx.next();
            String lAtt = (String)att.getKey();
            String lOwner = (String)att.getValue();
            String lOwn = null;
            String lOwType = null;

            String newAtt = null;
            String tempAtt = null;
            String relAtt = null;

            // The owner's prefix selects the MQL admin keyword for the generated mod commands; an
            // unknown prefix throws after the marker is already ON_GOING, leaving it for a rerun.
            if (lOwner.startsWith("VPLMtyp/")){
                lOwn = lOwner.replace("VPLMtyp/", "");
                lOwType = "type";
            } else if (lOwner.startsWith("VPLMitf/")){
                lOwn = lOwner.replace("VPLMitf/", "");
                lOwType = "interface";
            } else if (lOwner.startsWith("VPLMrel/")){
                lOwn = lOwner.replace("VPLMrel/", "");
                lOwType = "relationship";
            } else {
                    System.out.println("migrMValAttributes :  cannot find the owner of " + lOwner);
                    throw new MatrixException();
            }
            // Worked example: owner "VPLMtyp/Part" and attribute "Color" give newAtt
            // "VPLMatt/Part/Color", tempAtt "temp_VPLMatt/Part/Color" and relAtt
            // "VPLMrel/Part/Color".
            newAtt = "VPLMatt/" + lOwn + "/" + lAtt;
            script += "# treatement of " + newAtt + " in " + lOwner + ";\n";
            script += "start transaction;\n";
            // The attribute is detached, renamed to the temp name and copied back under its
            // original name so that the new copy can be made multivalue and reattached while the
            // old definition keeps the existing values.
            script += "mod " + lOwType + " " + lOwner + " remove attribute " + newAtt + ";\n";
            tempAtt = "temp_" + newAtt;
            script += "mod attribute " + newAtt + " name " + tempAtt + ";\n";
            script += "copy attribute " + tempAtt + " " + newAtt + ";\n";
            script += "mod attribute " + newAtt + " multivalue;\n";
            script += "mod " + lOwType + " " + lOwner + " add attribute " + newAtt + ";\n";
            relAtt = "VPLMrel/" + lOwn + "/" + lAtt;
            // The transaction is committed before the transition step, which names tempAtt as
            // source, relAtt ordered by VPLMsys/RANK, and newAtt as target; deletions of the temp
            // attribute and relationship follow only after it, in their own transaction.
            script += "commit transaction;\n";
            script += "transition attribute from " + tempAtt + " relationship " + relAtt + " orderby VPLMsys/RANK" + " to " + newAtt + " cleanup;\n";
            script += "start transaction;\n";
            script += "delete attribute " + tempAtt + ";\n";
            // rm relation
            script += "delete rel " + relAtt + ";\n";
            script += "commit transaction;\n";
        }

        // Script building
        lo.debug("migrMValAttributes : Migration script= " + script);
        // getTmpDir decides the folder; the script file has a fixed name, so each run overwrites
        // the previous one.
        String fileName = getTmpDir() + "KWDDMAMigrMVal.mql";
        try{
                FileWriter writer = new FileWriter(fileName);
                writer.write(script);
                writer.close();
        } catch (IOException e){
                e.printStackTrace();
                lo.debug("migrMValAttributes : End with error.");
                return 1;
        }

        // Script execution (considered as admin)
        lo.debug("migrMValAttributes : about to run " + fileName);
        cmd.append("run " + fileName + ";");
        // The run output is only logged; the status below becomes FINISHED whatever text the
        // script produced.
        String result = cmd.mql(context);
        lo.debug("migrMValAttributes : Execution end. Result is : " + result);
        lo.debug("migrMValAttributes : End.");
        // A fresh update transaction is needed because the script opened and committed its own
        // transactions, leaving none for the marker update.
        context.start(true, true, true);
        setMigrationStatus(context, MARKER_NAME, FINISHED_STATUS);
        context.commit();
        return 0;
    }

    /**
     * True when the string has at most one slash: first and last index agree for exactly one
     * slash, and both are -1 when there is none.
     */
    private boolean isAnInstance(String s){
        return ((s.indexOf("/"))==(s.lastIndexOf("/")));
    }

    /**
     * Returns a directory path that always ends with the file separator, e.g. "/tmp" becomes
     * "/tmp/KWDDMAMMigration/" when that folder exists or can be made, else "/tmp/".
     */
    private static String getTmpDir()
    {
            String value = System.getProperty("java.io.tmpdir");
            String proper = System.getProperty("file.separator");
            if (!value.endsWith(proper))
            {
                    value += proper;
            }

            // use a KWDDMAMMigration sub-directory when it exists or can be created
            String tmpPath = value + "KWDDMAMMigration";
            File tmpDir = new File(tmpPath);
            if (tmpDir.exists()){
                    value = tmpPath + proper;
            } else if (tmpDir.mkdir() == true){
                    value = tmpPath + proper;
            }
            return value;
    }

    /**
     * Creates a migration marker with status NOT_STARTED.
     */
    private static BusinessObject createMarker(Context context, String markerName) throws MatrixException, IOException
    {
        AttributeList attributes = new AttributeList();
        attributes.addElement(
            new Attribute(new AttributeType(MX_MIGSTATUS_ATTR), NOT_STARTED)       
        );

        BusinessObject marker = new BusinessObject(MARKER_TYPE,markerName, "---", "vplm");

        // The marker is governed by VPLMDataMigration_Policy and starts with NOT_STARTED from the
        // attribute list built above.
        marker.create(context, "VPLMDataMigration_Policy", null, attributes);

        return marker;
    }

    /**
     * Returns the migration marker with the given name, or null if there is not exactly one.
     */
    private static BusinessObjectWithSelect getMarker(Context context, String markerName) throws MatrixException
    {	   
        StringList objectSelects = new StringList();

        objectSelects.add("attribute[" + MX_MIGSTATUS_ATTR + "]");

        // Select marker and get attribute value
        Query query = new Query();
        query.open(context);
        query.setVaultPattern("vplm");
        query.setBusinessObjectType(MARKER_TYPE);
        // The marker name is placed unquoted in the where clause, which works for the marker names
        // used here since they contain no spaces.
        query.setWhereExpression("name == " + markerName);
        // Type expansion makes the query also match subtypes of the marker type.
        query.setExpandType(true);
            
        BusinessObjectWithSelectList markerList = query.selectTmp(context, objectSelects);
        query.close(context);
        // Zero matches and more than one match both give null, so a caller cannot distinguish a
        // missing marker from duplicate markers.
        if( 1 == markerList.size() ){
            return (BusinessObjectWithSelect)markerList.getElement(0);
        }

        return null;
    }
    /**
     * Looks the marker up again and writes the new status; it relies on getMarker finding exactly
     * one marker and on an update transaction being open.
     */
    private static void setMigrationStatus(Context context, String markerName, String value) throws MatrixException, IOException
    {
        AttributeList attributes = new AttributeList();
        attributes.addElement(
            new Attribute(new AttributeType(MX_MIGSTATUS_ATTR), value));

        BusinessObjectWithSelect bo = getMarker(context, markerName);
        bo.setAttributeValues(context, attributes);
        bo.update(context);
    }

    /**
     * Returns the migration status stored on the given marker.
     */
    public static String getMigrationStatus(Context context, String markerName) throws MatrixException, IOException
    {
        return getMarker(context, markerName).getSelectData("attribute["+MX_MIGSTATUS_ATTR+"]");
    }


    // Renames custom admin objects to their short names and updates their mapping properties
    public int migrNoNameMapping(Context context, String[] args) throws Exception
    {
        Logger lo = LoggerFactory.getLogger(_traceMigrNoName);
        // MARKER_NAME_NONAME is declared near the end of the class; as a static constant it is
        // available here regardless of its position.
        String nomarker = MARKER_NAME_NONAME;
        lo.debug("migrNoNameMapping : Start.");

        // checks
        if (context.isTransactionActive()){
            System.err.println("TRANSACTION MUST NOT BE ALREADY STARTED!! ");
            throw new Exception("TRANSACTION MUST NOT BE ALREADY STARTED!! ");
        }

        context.setApplication("VPLM");
        context.start(true, true, true);
        lo.debug("Transaction started.");

        if( null == getMarker(context, nomarker) ){
                createMarker(context, nomarker);
        }

        lo.debug("Marker got.");
        String status = getMigrationStatus(context, nomarker);

        if (FINISHED_STATUS.equals(status)) {
            String msg = "\n\n ENOVIA KWD/DMA noNameMapping  migration already executed...\n\n";
            System.err.println(msg);
            lo.debug(msg);
            context.abort();
            return 0;
        }
        else if (NOT_STARTED.equals(status)) {
            lo.debug("About to set the marker to ON_GOING.");
            setMigrationStatus(context, nomarker, ON_GOING);
        }
        context.commit();
        lo.debug("Marker set to ON_GOING.");

        IPLMDictionaryMqlCommand query = new IPLMDictionaryMqlCommand();
        IPLMDictionaryMqlCommand queryAtt = new IPLMDictionaryMqlCommand();
        IPLMDictionaryMqlCommand cmd = new IPLMDictionaryMqlCommand();

        // Migration not yet ready for KWD and DMA
        System.out.println("NoName mapping migration not yet done for KWD and DMA");

        // Main migration loop
        String script="";

        script += "start transaction;\n";

    // 0 - package treatment
        query.append("list package VPLMpac/* where 'property[IRPCCusto].value==\"TRUE\"' select name member dump;");
        List packList = query.tokenizedMql(context, "\n");
        lo.debug(" # of packages to review " + packList.size() + ".");
        Iterator packIt = packList.iterator();
        while (packIt.hasNext()){
                String pack = (String)packIt.next();
                System.out.println("token :" + pack);
                StringTokenizer st = new StringTokenizer(pack, ",", true);
                while ( st.hasMoreElements() ) {
                    String s = st.nextToken();
                    System.out.println("member :" + s);
                    // Scannable members are handled after this block; every other token, including
                    // commas, is skipped except the package's own name.
                    if (s.startsWith("type ") ||
                        s.startsWith("interface ") ||
                        (s.startsWith("relationship ") && isAnInstance(s))){
                        // processed by loop bellow
                    }
                    else {
                        String pkName = s;
                        // For the package name, pkName is cut from the whole line up to its first
                        // comma, so a package line without members keeps the entire line as the
                        // name.
                        if (s.startsWith("VPLMpac")){
                            int index = pack.indexOf(",");
                            if (index>0)
                                pkName= pack.substring(0, index);
                            else
                                pkName=pack;

                            script += "# treatement of the package  " + pkName + ";\n";
                            // Example: "VPLMpac/Custo" gives short name "Custo"; the package is
                            // renamed and its mapping property moves from "package_VPLMpac@Custo"
                            // to "package_Custo".
                            String shortName = getShortName(pkName);
                            script += "modify package "+"\"" + pkName + "\""+" name "+shortName+";\n";
                            // This fragment has no terminator: the add part and the remove part
                            // below form a single MQL command, ended by the ";\n" at the end of
                            // the remove part.
                            script += "modify program \"eServiceSchemaVariableMapping.tcl\" add property package_"+shortName+" to package " + shortName;
                            script += " remove property "+"\"package_"+ "VPLMpac@"+shortName+"\""+" to package "+shortName+";\n";
                        }
                        continue;
                    }

                    String whatadmin = "";
                    if (s.startsWith("type")){
                        whatadmin = "type ";
                    }
                    else if (s.startsWith("interface")){
                        whatadmin = "interface ";
                    }
                    else if (s.startsWith("uniquekey")){
                        whatadmin = "uniquekey ";
                    }
                    else if (s.startsWith("relationship")){
                        whatadmin = "relationship ";
                    }
                    else
                        System.out.println("Unknown adminType " + s);

                    // 1 -- Change the name of the admin Object
                    queryAtt.append("print " + s + " select " + "name immediateattribute.name" + " dump |;");
                    List immAttList = queryAtt.tokenizedMql(context);
                    Iterator immAttIt = immAttList.iterator();
                    while (immAttIt.hasNext()){
                        String immAtt = (String)immAttIt.next();
                        System.out.println("tokenAtt :" + immAtt);
                        // Example: "VPLMatt/Part/Color" yields owner "Part", attName "Color" and
                        // old mapping key "VPLMatt@Part@Color"; the attribute is made owned by the
                        // admin object, then renamed from "Part.VPLMatt/Part/Color" to "Color".
                        if (immAtt.startsWith("VPLMatt/")){
                            String oldMappingAtt = immAtt.replaceAll("/", "@");

                            String[] tokens = immAtt.split("/");
                            String owner = tokens[1];
                            String attName = tokens[2];

                            script += "modify attribute "+"\"" + immAtt + "\""+" owner  "+whatadmin+" "+owner+";\n";
                            script += "modify attribute "+"\"" + owner + "." +immAtt+ "\""+" name  "+attName+";\n";
                            // The mapping program gets property "attribute_Part.Color" added and
                            // "attribute_VPLMatt@Part@Color" removed, matching the new
                            // owner-qualified name; add and remove again make up one command.
                            script += "modify program \"eServiceSchemaVariableMapping.tcl\" add property attribute_"+owner+"."+attName+" to attribute " + owner +"."+ attName;
                            script += " remove property "+"\"attribute_"+oldMappingAtt+"\""+" to attribute "+owner +"."+ attName+";\n";
                        }
                        else {
                            // Entries not starting with VPLMatt/ are taken as the admin object's
                            // own name printed by the select.
                            script += "# treatement of " + s + ";\n";
                            // 2 - Add properties for a mapping
                            String shortName = getShortName(immAtt);
                            String adminObject = immAtt.replaceAll("/", "@");

                            // Example: "VPLMtyp/Part" with keyword "type" is renamed to "Part",
                            // and its mapping property changes from "type_VPLMtyp@Part" to
                            // "type_Part".
                            script += "modify "+whatadmin+"\"" + immAtt + "\""+" name "+shortName+";\n";
                            script += "modify program \"eServiceSchemaVariableMapping.tcl\" add property "+whatadmin.trim()+"_"+shortName+" to "+whatadmin + shortName;
                            script += " remove property "+"\""+whatadmin.trim()+"_"+adminObject+"\""+" to "+whatadmin.trim()+" "+shortName+";\n";
                        }
                    }
                }
        }

        // The commit closes the single transaction opened at the top of the script; with no
        // qualifying packages the file holds only the start and commit lines.
        String end = script + "commit transaction;\n";

        // Script building
        String fileName = getTmpDir() + "KWDDMAMigrNoName.mql";
        try{
                FileWriter writer = new FileWriter(fileName);
                writer.write(end);
                writer.close();
        } catch (IOException e){
            e.printStackTrace();
            lo.debug(" End with error.");
            return 1;
        }

        // Script execution (considered as admin)
        lo.debug("about to run " + fileName);
        // As in the other migrations, the run output is only logged and FINISHED is written in a
        // new transaction afterwards.
        cmd.append("run " + fileName + ";");
        String result = cmd.mql(context);
        lo.debug("Execution end. Result is : " + result);
        lo.debug("End.");
        context.start(true, true, true);
        setMigrationStatus(context,nomarker, FINISHED_STATUS);
        context.commit();
        return 0;
    }
    /**
     * Remove package IRPCCusto property for custom packages that have IRPCCusto set to TRUE
     * and are not IRPCCusto packages according to the dictionary.
     */
    public int removeIRPCCustoFromERPackages(Context context, String[] args) throws Exception
    {
        Logger lo = LoggerFactory.getLogger(_traceRemoveIRPCCusto);
        String methodName = "removeIRPCCustoFromERPackages";
        lo.debug(methodName + " : Start.");

        // checks
        if (context.isTransactionActive()){
            String msg = methodName +": TRANSACTION MUST NOT BE ALREADY STARTED!! ";
            System.err.println(msg);
            throw new Exception(msg);
        }

        context.setApplication("VPLM");
        context.start(true, true, true);
        lo.debug(methodName +": Transaction started.");

        if( null == getMarker(context, MARKER_NAME_REMOVEIRPCCUSTO) ){
                createMarker(context, MARKER_NAME_REMOVEIRPCCUSTO);
        }

        lo.debug(methodName +": Marker got.");
        String status = getMigrationStatus(context, MARKER_NAME_REMOVEIRPCCUSTO);

        if (FINISHED_STATUS.equals(status)) {
            String msg = "\n\n "+methodName+":  migration already executed...\n\n";
            System.err.println(msg);
            lo.debug(msg);
            context.abort();
            return 0;
        }
        else if (NOT_STARTED.equals(status)) {
            lo.debug(methodName + ": About to set the marker to ON_GOING.");
            setMigrationStatus(context, MARKER_NAME_REMOVEIRPCCUSTO, ON_GOING);
        }
        context.commit();
        lo.debug(methodName + ": Marker set to ON_GOING.");

        IPLMDictionaryMqlCommand query = new IPLMDictionaryMqlCommand();

        try {
            System.out.println(methodName + ": Begins ...");

            // Main migration loop
            String script="";

            script += "start transaction;\n";

            // 0 - package treatment
            query.append("list package * where 'custom AND property[IRPCCusto].value==\"TRUE\"' select name usespackage dump;");
            List packList = query.tokenizedMql(context, "\n");
            lo.debug(" "+ methodName + ": # of packages to review " + packList.size() + ".");
            Iterator packIt = packList.iterator();
            while (packIt.hasNext()){
                String token = (String)packIt.next();
                System.out.println(methodName + ": token = '" + token +"'");

                // The first element is the package name and the rest its used packages; the copy
                // into an ArrayList is needed because remove is not supported on the fixed-size
                // Arrays.asList view.
                String [] stringList = token.split(",");
                List<String> preq = new ArrayList<String>(Arrays.asList(stringList));
                lo.debug("ListPreq size =" + preq.size());

                if (!preq.isEmpty()){
                    String pkName = stringList[0];
                    // One package, NTMigDSSamplesDepPack, is never examined, so its property is
                    // always left as it is.
                    if (!pkName.equals("NTMigDSSamplesDepPack")){
                        preq.remove(0);
                        // The dictionary decides with the package name and its used packages; only
                        // packages it rejects get a remove property line in the script.
                        if (! _dico.isIRPCCustoPackage(context, pkName, preq)){
                            lo.debug("!!! '" + pkName + "' package has IRPCCusto property which will be removed.");
                            script += "modify package " + pkName + " remove property IRPCCusto" + ";\n";
                        }
                        else {
                            lo.debug( "'" + pkName + "' is an IRPCCusto package.");
                        }
                    }
                }
            }

            String end = script + "commit transaction;\n";

            // Script building
            String fileName = getTmpDir() + "PLMDictionaryRemoveIRPCCUsto.mql";
            try{
                FileWriter writer = new FileWriter(fileName);
                writer.write(end);
                writer.close();
            } catch (IOException e){
                e.printStackTrace();
                lo.debug(" "+methodName +": Ends with error.");
                return 1;
            }

            // Script execution (considered as admin)
            lo.debug("about to run " + fileName);
            IPLMDictionaryMqlCommand cmdToRun = new IPLMDictionaryMqlCommand();
            cmdToRun.append("run " + fileName + ";");
            System.out.println(methodName + ": About to run '"+ fileName +"' mql commands");
            String result = cmdToRun.mql(context);
            lo.debug(methodName + ": Ends. Result is : '" + result + "'");
            context.start(true, true, true);
            setMigrationStatus(context,MARKER_NAME_REMOVEIRPCCUSTO, FINISHED_STATUS);
            context.commit();
            return 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Returns the name of an admin object without its owner prefix (the part after the first '/').
     */
    private String getShortName(String name) {
            int i=name.indexOf("/");
            String shortName= name.substring(1+i);
            return shortName;
    }


    /**
     * With "-check" as first argument the method only reports which SemanticRelation paths would
     * change; otherwise it also updates them and returns 1 if any update failed.
     */
    public int migrNoBasicsMapping(Context context, String[] args) throws Exception
    {
        int returnCode = 0;

        // Argument analysis
        boolean ok2Process = true;
        if( 0 < args.length ){
            if( args[0].equals("-check") ){
                ok2Process = false;
            }
        }

        System.out.println("NoBasics migration for SemanticRelations. Repair mode=" + ok2Process);

        Logger lo = LoggerFactory.getLogger(_traceMigrNoBasics);
        // This marker name is a local literal, unlike the other markers held in class constants.
        String  nomarker ="PLMDictionaryNoBasicsMapping";


        lo.debug("migrNoBasicsMapping : Start.");

        // checks
        if (context.isTransactionActive()){
            System.err.println("TRANSACTION MUST NOT BE ALREADY STARTED!! ");
            throw new Exception("TRANSACTION MUST NOT BE ALREADY STARTED!! ");
        }

        // In check mode the marker is neither created nor read, so a check can run any number of
        // times, even after the migration is FINISHED.
        if( ok2Process ){
            context.setApplication("VPLM");
            context.start(true, true, true);
            lo.debug("Transaction started.");

            if( null == getMarker(context, nomarker) ){
                    createMarker(context,nomarker);
            }

            lo.debug("Marker got.");
            String status = getMigrationStatus(context,nomarker);

            if (FINISHED_STATUS.equals(status)) {
                    String msg = "\n\n ENOVIA  noBasicsMapping  migration already executed...\n\n";
                    System.err.println(msg);
                    lo.debug(msg);
                    context.abort();
                    return 0;
            }
            else if (NOT_STARTED.equals(status)) {
                lo.debug("About to set the marker to ON_GOING.");
                setMigrationStatus(context, nomarker, ON_GOING);
            }
            context.commit();
            lo.debug("Marker set to ON_GOING.");
        }

        // Migration not yet ready for SemanticRelation
        System.out.println("NoBasics mapping migration for SemanticRelations not yet done");

        // define old and new names for mapping issues
        String[] oldname    = new String[] { "V_user",  "V_organization", "V_project",  "C_created",    "C_modified",   "LOCKSTATUS",   "LOCKUSER",         "PHYSICALID",   "LOGICALID",    "CESTAMP",      "V_maturity",   "V_version"     };
        String[] newname    = new String[] { "owner",   "organization",   "project",    "originated",   "modified",     "reserved",     "reservedby",       "physicalid",   "logicalid",    "cestamp",      "current",      "majorrevision" };

        // open transaction in read mode
        context.start(false);

        // search, using SyncSpec criteria
        StringList selects      = new StringList();
        StringList results      = new StringList();
        StringList toupdate     = new StringList();
        selects .add("id");
        selects .add("attribute[SyncSpec]");

        PathQuery query         = new PathQuery();
        query                   .setPathType("SemanticRelation");
        query                   .setVaultPattern("vplm");
        // Only paths carrying the SRonAttribute interface and a non-empty SyncSpec are scanned, so
        // the replacement loop never sees an empty value.
        query                   .setWhereExpression("interface[SRonAttribute]==TRUE AND attribute[SyncSpec] != '' ");

        PathQueryIterator  it = query .getIterator ( context, selects, (short)6000, new StringList() );            
        int cases       = 0;
        int processed   = 0;
        while( it.hasNext() ){
            ++cases;

            PathWithSelect     sr       = (PathWithSelect)it     .next();
            String id           = sr .getSelectData("id");          // path Id           
            String old          = sr .getSelectData("attribute[SyncSpec]");  // old content
            String neww         = old;

            // replace substrings
            boolean modified    = false;
            // Worked example: SyncSpec "V_user,V_maturity" becomes "owner,current", with modified
            // set true; a value containing none of the old names is left out of the update lists.
            for( int i=0; i < oldname.length; i ++ ){
                if( neww.contains( oldname[i] ) ){
                    neww        = neww .replace( oldname[i], newname[i] );
                    modified    = true;
                }
            }
            if( modified ){
                // results and toupdate are filled together, so the same index holds a path id and
                // its new SyncSpec value for the replay loop.
                results         .add( id );
                toupdate        .add( neww );
                System.out.println("Impact in " + id + ". New content=" + neww );
                ++processed;
            }
        }

        // clean resources
        if( it != null ){
            it          .close();
            it          = null;
        }


        // replay and update objects in results
        lo.debug(" # of managed SRs  " + processed + "/" + cases + ".");
        System.out.println(" # of impacted SRs  " + processed + "/" + cases + ".");
        context.resume();
        if( ok2Process ){
            // The replay runs in an update transaction, committed and reopened after every 1000
            // updates to bound its size; the last partial batch is committed together with the
            // marker update.
            context         .start(true);           // open rw trans

            Iterator            itres   = results .iterator();
            Iterator            ittu    = toupdate.iterator();
            int transcpt        = 0;
            int updates         = 0;
            int successes       = 0;
            while( itres.hasNext() && ittu.hasNext() ){
                MQLCommand          mql     = new MQLCommand();
                mql                 .open( context );
                String              path    = (String) itres.next();
                String              val     = (String) ittu .next();
                // Arguments are passed through $1 to $3 substitution, so path ids and SyncSpec
                // values go in as parameters instead of being spliced into the command text.
                boolean             st      = mql .executeCommand( context, "mod path $1 $2 $3", new String[]{ path, "SyncSpec", val } );
                ++ updates;
                if( st ){
                    ++ successes;
                } else {
                    System.out.println("ERROR, fail to update " + path + " with " + val);
                }
                lo.debug("mod path " + path + " SyncSpec " + val + " ==> rc=" + st );

                if( 1000 == (++transcpt) ){
                    context .commit();              // close trans and start a new one
                    context.start(true);
                    transcpt = 0;
                }
            }
            System.out.println(" # of updated pathes : " + updates );

            //Update marker and exit
            setMigrationStatus(context, nomarker, FINISHED_STATUS);
            System.out.println("NoBasics mapping migration for SemanticRelations finished.");
            context.commit();

            if( successes != updates ){
                System.out.println("ERROR, some pathes have not been updated. " + (updates-successes) + " failures on " + updates + " Their ID can be found in the traces above.");
                returnCode = 1;
            }

        }
        lo.debug("migrNoBasicsMapping : End.");
        return returnCode;
    }

    /**
     * Resets the context vault to the default creation vault computed by the INFRAVaultsSelection business logic.
     * @param ctx
     * @param args
     * @return 0 on success, 1 on error
     * @throws Exception
     */
    public int resetVaultToDefault(Context ctx, String[] args) throws Exception{
        Logger lo           = LoggerFactory.getLogger(_traceName);
        int result          = 0;

        // setting to disable this reset 
        if(isResetVaultDeactivated){
            lo              .debug("resetVaultToDefault deactivated");
            return          result;
        }
        // application console : the context is not set
        if( ctx!=null ){
            if( ctx.getRole()==null || "".equals( ctx.getRole() )){
                lo              .debug("resetVaultToDefault without security context");
                return          1;
            }
        }
        // A final copy is required because the anonymous argument builder below captures the
        // context.
        final Context       fctx = ctx;

        // debug
        String vaultBefore      = "??";
        if( ctx != null ){
            if( ctx.getVault() != null ){
                vaultBefore     = ctx.getVault().getName();
            }
        }
        if(lo.isDebugEnabled()){
            lo          .debug("Context before : print context  = {}", MQLCommand .exec(ctx, "print context", new String[]{})  );
            lo          .debug("Context before : ctx.getVault() = {}, ctx.getRole() = {}, ctx.getApplication() = {}, ctx.getSession().getSessionId() = {}", ctx.getVault().getName(), ctx.getRole(), ctx.getApplication(), ctx.getSession().getSessionId()  );
        }

        // execute BL(s)
        // opargs and opres are name/value pairs. The business logic fills the values of opres, and
        // its first entry holds the default creation vault.
        Object[][] opargs    = {
            { "OperationId",                    null },
        };
        // Name and value pairs: the business logic fills the second column, and only the first
        // row, the default vault name for creation, is read after the call.
        Object[][] opres    = {
            { "DefaultVaultNameForCreation",    null },
            { "OtherVaultsForCreation",         null },
            { "VaultsForSearch",                null },
        };
        // The argument builder supplies a knowledge instance computed from the context for
        // CtxVaultsCore and INFRAVaultsSelection; updateFact does nothing, so no facts are written
        // back.
        int ret         = PLMBusinessLogicsOnTypes .executeComputationServiceOnTypeBL
             ( ctx, new PLMBusinessLogicsOnTypes.IBuildBRArguments() {
                            @Override
                            public IKweInstance buildContext() throws MatrixException {
                                 return IPLMCoreDictionaryImpl.computeKweInstanceFromContext( fctx, 
                                        "CtxVaultsCore", "INFRAVaultsSelection" );		                                
                                 }
                            @Override public void updateFact(IKweInstance instance) {};
               }, "INFRAVaultsSelection", "BusinessType", opargs, opres );

        // check return code
        if( ret == 0 ){
            // get result
            String cVault = (String)opres[0][1];

            // The context switches to the computed default creation vault, which is what later
            // object creations in this session will use.
            ctx.resetVault(cVault);

            // debug
            if(lo.isDebugEnabled()){
                lo      .debug("Context after being reset : print context  = {}", MQLCommand .exec(ctx, "print context", new String[]{})  );
                lo      .debug("Context after being reset : ctx.getVault() = {}, ctx.getRole() = {}, ctx.getApplication() = {}, ctx.getSession().getSessionId() = {}", ctx.getVault().getName(), ctx.getRole(), ctx.getApplication(), ctx.getSession().getSessionId()  );
            }
        } else {
            result              = 1;
            if(lo.isDebugEnabled()){
                lo      .debug("Error in BL computation : ctx.getRole() = {}, ctx.getSession().getSessionId() = {}", ctx.getRole(), ctx.getSession().getSessionId()  );
            }
        }

        // debug
        String vaultAfter       = "??";
        if( ctx != null ){
            if( ctx.getVault() != null ){
                vaultAfter      = ctx.getVault().getName();
            }
        }
        // The summary line shows the vault names before and after together with OK or ERROR,
        // logged at info level regardless of debug settings.
        lo                      .info("resetVaultToDefault : {} -- {} --> {}", vaultBefore, (result == 1 ? "ERROR" : "OK"), vaultAfter );

        return result;
    }

    /**
     * Marker names used by migrNoNameMapping and removeIRPCCustoFromERPackages; both are static
     * constants and so visible to those methods despite being declared here.
     */
    private static final String   MARKER_NAME_NONAME = "KWDDMANoNameMapping";
    private static final String   MARKER_NAME_REMOVEIRPCCUSTO = "PLMDictionaryRemoveIRPCCusto";
    
    /**
     * propagate properties of registered parent to children 
     * @param context the eMatrix <code>Context</code> object
     * @param args the -type, -mode and -admin options
     * @return HashMap containing the succeeded flag and the collected output
     */
    public HashMap<String, Object> propagateProperties(Context context, String[] args){
        StringBuffer tlog = new StringBuffer(); 
        HashMap<String, Object> res = new HashMap<String, Object>();
        Boolean succeeded = true;

        tlog.append("\n - attributes propagation JPO (Server Side)\n");
        System.out.println("\n - attributes propagation JPO (Server Side)");

        String JSONRes = "";
        int nbMaxObjectsToPropagate = 0;
        int mode = 1;

        try{
            Map argsMap = parseArguments(args);

            IPLMDicoUtils ut = new IPLMDicoUtils();

            boolean cAgent = false;
            // The admin flag comes from "-admin" and is passed on to propagateAttributes as
            // cAgent; without it, false is used.
            if(null != argsMap.get("admin")){
            	cAgent = (Boolean)argsMap.get("admin");
            }
            System.out.println("-attributesPropagation_mxJPO : create admin context");

            // The utility returns a map whose Result entry holds the types JSON, ODT holds log
            // text and nTotal is a total count read only when types are given.
            HashMap tTypes = (HashMap)ut.getTypesExt(context, "en", true, null);
            JSONRes = (String)tTypes.get("Result");  
            tlog.append( (String)tTypes.get("ODT") + "\n");

            // construct new body for attributesPropagation
            if(null != argsMap.get("type")){
                //there are type(s)
                String type =  "[";
                // Filtering example: with "-type A,B", only objects in the Result array whose Name
                // is A or B are kept, giving a JSON array text such as "[{...A...},{...B...}]";
                // requested names not found are silently dropped.
                List types = (List)argsMap.get("type");
                tlog.append("-attributesPropagation_mxJPO : types in args : " + types + "\n");
                System.out.println("-attributesPropagation_mxJPO : types in args : " + types);
                String jsonObjectsTypes = JSONRes;
                JsonReader rd = Json.createReader(new StringReader(jsonObjectsTypes));
                JsonArray a = rd.readObject().getJsonArray("Result");
                JsonObject o;		        
                rd.close();
                for( int i = 0;i < a.size(); i++){
                    o = a.getJsonObject(i);
                    String name = o.getString("Name");
                    if( types.contains(name)){	                    	 
                        tlog.append("-attributesPropagation_mxJPO : type " + name + " exist : added\n");
                        System.out.println("-attributesPropagation_mxJPO : type " + name + " exist : added");
                        if( type.length() > 1){
                            type += ",";
                        }
                        type += o.toString();
                    }
                }
                // The expected total is set only in this branch; without "-type" it stays 0, so
                // the remaining-objects check below cannot fail.
                nbMaxObjectsToPropagate = Integer.parseInt((String)(tTypes.get("nTotal")));	                
                tlog.append("-attributesPropagation_mxJPO : total : " + nbMaxObjectsToPropagate + "\n");
                System.out.println("-attributesPropagation_mxJPO : total : " + nbMaxObjectsToPropagate);
                type += "]";	                
                JSONRes = type;
            }

            // Mode defaults to 1; parseArguments stores it as an Integer, which the cast relies
            // on.
            if(null != argsMap.get("mode")){
                //mode: 1 for APK treatment, 2 for mql file execution
                mode = (((Integer)argsMap.get("mode")).intValue());
            }

            tlog.append("-attributesPropagation_mxJPO : generate body : " + JSONRes + "\n");
            System.out.println("-attributesPropagation_mxJPO : generate body : " + JSONRes);
            HashMap tResult = (HashMap)ut.propagateAttributes(context, JSONRes, true, mode, cAgent);
            tlog.append( (String)tResult.get("ODT") + "\n");
            // Whatever transaction the propagation utility left open is aborted before the result
            // is parsed.
            context.abort();
            JsonReader rd = Json.createReader(new StringReader((String)tResult.get("Result")));
            JsonObject resultObject = rd.readObject();
            rd.close();  

            int ManagedObjects = resultObject.getInt("ManagedObjects");
            tlog.append("-attributesPropagation_mxJPO : ManagedObjects : " + ManagedObjects + "\n");
            System.out.println("-attributesPropagation_mxJPO : ManagedObjects : " + ManagedObjects);

            // Success means the propagation handled at least the expected total; the shortfall
            // count is reported in the log text.
            if(ManagedObjects<nbMaxObjectsToPropagate){
                tlog.append("-attributesPropagation_mxJPO : Error " + (nbMaxObjectsToPropagate - ManagedObjects) + " objects remaining");
                succeeded = false;
            }  

            res.put("succeeded", succeeded );
            res.put("systemOut", tlog.toString() );	
        }catch(Exception ex){
            ex.printStackTrace();
            res.put("succeeded", false);
            res.put("systemOut", tlog.append(ex).toString());
        }

        return res;	
    }

    // prints the extended types description as JSON
    public void getTypesExt(Context context, String[] args){
        try{
            System.out.println("getTypesExt JPO");
            IPLMDicoUtils ut = new IPLMDicoUtils();
            Map argsMap = parseArguments(args);
            boolean cAgent = false;
            if(null != argsMap.get("admin")){
            	cAgent = (Boolean)argsMap.get("admin");
            }
            System.out.println("-getTypesExt_mxJPO : create admin context");
            // The types are read with the context returned by myWidgetAuthenticate, using the
            // admin flag parsed from "-admin".
            HashMap tTypes = (HashMap)ut.getTypesExt(IPLMDicoUtils.myWidgetAuthenticate(context, cAgent), "en", true, null);
            String Body = (String)tTypes.get("Result");
            System.out.println(Body);
        }catch(Exception ex){
			ex.printStackTrace();
        }
    }
    
    
    /**
     * Example: {"-type","A,B","-mode","2","-admin","true"} gives type=[A,B], mode=2 and
     * admin=true; a help option returns null instead of a map, and option names match
     * case-insensitively.
     */
    private static HashMap parseArguments(String[] args){	
	    int j;
		int nbArgs = args.length;
		String param = "";
		String value = "";
		int lastArg = nbArgs - 1;
		HashMap mapArgs = new HashMap();
	
		for(j=0;j<nbArgs;j++){
			param = args[j];
			if(j==lastArg){
				// Only the last argument loses its first carriage return, covering command lines
				// that end with a trailing CR.
				param = param.replaceFirst("\r", "");
			}
			if(param.equalsIgnoreCase("-h") || param.equalsIgnoreCase("-help") || param.equalsIgnoreCase("--h") ||param.equalsIgnoreCase("--help")){
				System.out.println("use option -type follow by types if you want to treat chosen types : X,Y,Z..., -mode 1 for APK treatment and  2 mql file execution, -admin true if you want to launch the propagation as User Agent");
				return null;
			}
			else if(param.equalsIgnoreCase("-type")){
				j++;
				// A value is taken only when present and not starting with '-'; otherwise the
				// option is left out of the map.
				if(j<nbArgs && args[j].charAt(0) != '-'){
					value = args[j];
					if(j==lastArg){
						value = value.replaceFirst("\r", "");
					}
					mapArgs.put("type", Arrays.asList(value.split(",")));
				}
			}
			else if(param.equalsIgnoreCase("-mode")){
				j++;
				if(j<nbArgs && args[j].charAt(0) != '-'){
					value = args[j];
					if(j==lastArg){
						value = value.replaceFirst("\r", "");
					}
					mapArgs.put("mode",  Integer.parseInt(value));
				}			    	
			}
			else if(param.equalsIgnoreCase("-admin")){
				j++;
				if(j<nbArgs && args[j].charAt(0) != '-'){
					value = args[j];
					if(j==lastArg){
						value = value.replaceFirst("\r", "");
					}
					mapArgs.put("admin",  Boolean.parseBoolean(value));
				}			    	
			}				
		}
		return mapArgs;		
    }
	
	/**
	 * Writes output as UTF-8 into a folder derived from the "property" environment variable and
	 * the optional subfolders, then runs that file as MQL and throws MatrixException with the MQL
	 * error text if the run reports failure.
	 */
	public void addBus(Context context, String output,String filename, String folder1,String folder2)	throws Exception {
	    MQLCommand mql = new MQLCommand();
	    boolean result = false;
	    String path = "";
	    String docType = "property";
	    // The base directory is read from the environment variable named "property", and a
	    // trailing separator is added when missing.
	    path = System.getenv( docType );
	    String proper = System.getProperty("file.separator");
		if (!path.endsWith(proper))
		{
			path += proper;
		}
		
		String tmpPath1 = path + folder1;
		File tmpDir = new File(tmpPath1);
 		// Each subfolder is used when it exists or can be created; if mkdir fails, the file lands
 		// in the parent directory instead.
 		if (tmpDir.exists()){
  			path = tmpPath1 + proper;
  		} else if (tmpDir.mkdir() == true){
  			path = tmpPath1 + proper;
  		}
 		
 		// folder2 is optional: null writes directly under folder1, while folder1 is always
 		// applied.
 		if(folder2 != null){
	    	String tmpPath2 = path + folder2;
	 		tmpDir = new File(tmpPath2);	 		
	 		if (tmpDir.exists()){
	  			path = tmpPath2 + proper;
	  		} else if (tmpDir.mkdir() == true){
	  			path = tmpPath2 + proper;
	  		}
	 		
	    }
		
		String pathFile = path+ filename;
		
	    File file = new File(pathFile);
	    FileOutputStream fos = null;
	    String file_encoding = "UTF-8";
	    Charset charset = Charset.forName(file_encoding);
	    fos = new FileOutputStream(file);
	    // Closing switches from the stream to the writer once it exists, so the encoded text is
	    // flushed before the stream closes, and the stream is still closed if building the writer
	    // fails.
	    Closeable cCloseable = fos;
	    try {
			OutputStreamWriter fc = new OutputStreamWriter(fos,charset);
			cCloseable = fc;
			fc.write(output);
		} finally {			
	    	cCloseable.close();			
		}
	    
	    // The file path is passed as a $1 parameter to the run command, and a false result throws
	    // with mql.getError as the message.
	    result = mql.executeCommand(context, "run $1", Arrays.asList(pathFile));
	    if (!result){
	        	throw new MatrixException(mql.getError());
	    }
	}// end AddBus
}
