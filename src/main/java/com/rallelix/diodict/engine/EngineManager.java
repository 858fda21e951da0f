/*
 * Front end to the native dictionary engine: it loads the shared library, keeps one dictionary
 * database open at a time, and routes word, total, initial, Hangulro and spell-check searches plus
 * meaning lookups to native calls or static searcher objects. The expected order is loadLibrary,
 * then initNativeEngine, then per-dictionary calls. Most lookups first call setCurrentDBType,
 * which reopens a file only when the requested type or the sample-dictionary setting differs.
 * Results are read afterwards through the get...ResultList methods, and searchWord records each
 * dictionary's last row so searchWordNext can continue paging.
 */
package com.rallelix.diodict.engine;

import static com.rallelix.diodict.engine.utils.StringConvert.convertByteToString;
import static com.rallelix.diodict.engine.utils.StringConvert.convertSearchWordToByte;

import android.util.Log;
import android.util.Pair;

import com.rallelix.diodict.common.define.powersearch.ContentsVendor;
import com.rallelix.diodict.common.define.powersearch.DBType;
import com.rallelix.diodict.common.define.powersearch.DictLanguage;
import com.rallelix.diodict.common.setting.DictSettings;
import com.rallelix.diodict.common.util.DictString;
import com.rallelix.diodict.dbmanager.dictdb.DictDBManager;
import com.rallelix.diodict.engine.search.HangulroSearcher;
import com.rallelix.diodict.engine.search.InitialSearcher;
import com.rallelix.diodict.engine.search.SpellCheckSearcher;
import com.rallelix.diodict.engine.search.TotalSearcher;
import com.rallelix.diodict.engine.search.WordSearcher;
import com.rallelix.diodict.engine.utils.ICUCollator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

public class EngineManager
{
    private static final String TAG = "EngineManager";
    /**
     * Searches keep at most 127 characters of the trimmed keyword; the same value is also the
     * second argument of the HTML meaning call.
     */
    private static final int MAX_SEARCHING_SIZE = 127;
    /**
     * 1 MiB buffer size passed to every native meaning call.
     */
    private static final int ENGINE_BUFFER_SIZE_MEANING = 1048576;
    /**
     * Modes for LibChangeBuf: only searchTotal selects the "result all" buffer, every other search
     * selects the other one.
     */
    private static final boolean ENGINE_USE_RESULT_ALL = true;
    private static final boolean ENGINE_NOT_USE_RESULT_ALL = false;
    /**
     * The searchers are static and reused across singleton instances; releaseResources calls
     * destroy on each but keeps the objects.
     */
    private static final WordSearcher wordSearcher = new WordSearcher();
    private static final TotalSearcher totalSearcher = new TotalSearcher();
    private static final SpellCheckSearcher spellCheckSearcher = new SpellCheckSearcher();
    private static final HangulroSearcher hangulroSearcher = new HangulroSearcher();
    private static final InitialSearcher initialSearcher = new InitialSearcher();
    /**
     * Cleared by destroy, so the next getInstance builds a fresh manager with an empty
     * lastSearchResults map.
     */
    private static volatile EngineManager	instance = null;
    private static boolean libraryLoaded = false;
    /**
     * DEDT_MAX means no database is open; reset by initNativeEngine and releaseResources, and set
     * to a real type only after LibOpenDB returns 0.
     */
    private static DBType currentDbType = DBType.DEDT_MAX;

    /**
     * Per dictionary type: the caller's keyword and the last row of the latest page, the point
     * from which searchWordNext continues.
     */
    private HashMap <DBType, Pair <String, WordListItem>> lastSearchResults = new HashMap <>();
    /**
     * Sample-dictionary setting in effect at the last open attempt; if the global setting later
     * changes, setCurrentDBType reopens even for the same type.
     */
    private boolean sampleDictionary = false;

    /**
     * Decodes both byte strings and compares them with the ICU collator of the currently open
     * type, so the ordering depends on the last setCurrentDBType.
     */
    public static int ICUCompareString(byte[] str1, byte[] str2)
    {
        String srtr1 = convertByteToString(str1, false);
        String srtr2 = convertByteToString(str2, false);
        return ICUCollator.getInstance().compareTo(currentDbType, srtr1, srtr2);
    }

    /**
     * Example: a 200-character keyword with spaces around it is trimmed, then cut to its first 127
     * characters; shorter keywords pass unchanged. Callers check for null first, since trim would
     * throw.
     */
    private String trimSearchWord(String keyword)
    {
        String retKeyword = keyword.trim();
        if (MAX_SEARCHING_SIZE < retKeyword.length())
        {
            retKeyword = retKeyword.substring(0, MAX_SEARCHING_SIZE);
        }
        return retKeyword;
    }

    private void releaseResources()
    {
        wordSearcher.destroy();
        totalSearcher.destroy();
        spellCheckSearcher.destroy();
        hangulroSearcher.destroy();
        initialSearcher.destroy();
        currentDbType = DBType.DEDT_MAX;

        // Searchers are cleared and the open type forgotten even when the library never loaded;
        // LibTerminate is skipped then because no native code is available.
        if (!libraryLoaded)
        {
            Log.e(TAG, "not found so file");
            return;
        }

        EngineNative.LibTerminate();
    }

    public static void destroy()
    {
        if (instance == null)
        {
            return;
        }

        instance.releaseResources();
        instance = null;
    }

    public static synchronized EngineManager getInstance( )
    {
        if(instance == null)
        {
            instance = new EngineManager();
        }
        return instance;
    }

    public ContentsVendor getContentsVendor(DBType dbType)
    {
        if (dbType == DBType.DEDT_MAX)
            return ContentsVendor.DECV_MAX;

        if (setCurrentDBType(dbType) == false)
            return ContentsVendor.DECV_MAX;

        // The native value is an ordinal into ContentsVendor; negative or out-of-range values map
        // to DECV_MAX, as do DEDT_MAX and a database that cannot be opened.
        int contentsVendorIntValue = EngineNative.LibGetContentsVendor(dbType.getValue());

        if (contentsVendorIntValue < 0 || ContentsVendor.values().length <= contentsVendorIntValue)
            return ContentsVendor.DECV_MAX;

        return ContentsVendor.values()[contentsVendorIntValue];
    }

    public DBType getCurDBType()
    {
        return currentDbType;
    }

    public String getDatabaseVersion(DBType dbType)
    {
        // Returns null when the library is not loaded, but an empty string when the database
        // cannot be opened or has no version bytes.
        if (libraryLoaded == false)
            return null;

        if (!setCurrentDBType(dbType))
            return "";

        byte[] srcDBVer = EngineNative.LibGetDBVersion(dbType.getValue());
        return srcDBVer != null ? new String(srcDBVer, StandardCharsets.UTF_8) : "";
    }

    public String getEngineFirstWord(DBType dbType)
    {
        // Returns null for DEDT_MAX, for a database that cannot be opened, or when the engine
        // gives no first word.
        if (dbType == DBType.DEDT_MAX)
            return null;

        if (setCurrentDBType(dbType) == false)
            return null;

        byte[] engineFirstWord = EngineNative.LibGetFirstWordList(dbType.getValue());
        if (engineFirstWord == null)
            return null;

        return convertByteToString(engineFirstWord, false);
    }

    public String getEngineLastWord(DBType dbType)
    {
        // Same null cases as getEngineFirstWord, for the last word.
        if (dbType == DBType.DEDT_MAX)
            return null;

        if (setCurrentDBType(dbType) == false)
            return null;

        byte[] engineLastWord = EngineNative.LibGetLastWordList(dbType.getValue());
        if (engineLastWord == null)
            return null;

        return convertByteToString(engineLastWord, false);
    }

    public String getEngineVersion()
    {
        if (!libraryLoaded)
            return null;

        byte[] pEngineVer = EngineNative.LibGetEngineVersion();
        // Removes the literal prefix text from the native version string and trims the spaces left
        // around it.
        return new String(pEngineVer, StandardCharsets.UTF_8).replace("PowerSearch", "").trim();
    }

    public ArrayList <WordListItem> getHangulroResultList()
    {
        // Runs no search; returns the list held by the Hangulro searcher from its last search.
        return hangulroSearcher.getResultList();
    }

    public ArrayList <WordListItem> getInitialResultList()
    {
        return initialSearcher.getResultList();
    }

    public char getKatakanaToHirakana(char katakana)
    {
        // Converts one character through UTF-16LE bytes; a null native reply returns the input
        // unchanged, otherwise only the first char of the reply is used.
        byte[] toHiragana = EngineNative.LibKatakanaToHirakana(String.valueOf(katakana).getBytes(StandardCharsets.UTF_16LE));
        if (toHiragana == null)
            return katakana;

        return new String(toHiragana, StandardCharsets.UTF_16LE).charAt(0);
    }

    public String getMeaning(String keyword, int dbIndex, DBType dbType)
    {
        // DEDT_MAX and DEDT_TOTAL_SEARCH name no single database to read a meaning from, so they
        // are rejected along with null keywords and negative indexes.
        if (keyword == null || 0 > dbIndex || dbType == DBType.DEDT_MAX || DBType.DEDT_TOTAL_SEARCH == dbType)
            return null;

        if (!setCurrentDBType(dbType))
            return null;

        byte[] convertSearchWord = convertSearchWordToByte(keyword);
        byte[] meaning = EngineNative.LibGetMeaning(dbType.getValue(), 0, convertSearchWord, dbIndex, ENGINE_BUFFER_SIZE_MEANING, true, true);
        return convertByteToString(meaning, false);
    }

    public String getMeaningData(String keyword, int dbIndex, DBType dbType, boolean bSelectedAll)
    {
        if (keyword == null || 0 > dbIndex || dbType == DBType.DEDT_MAX || DBType.DEDT_TOTAL_SEARCH == dbType)
            return null;

        if (!setCurrentDBType(dbType))
            return null;

        byte[] convertSearchWord = convertSearchWordToByte(keyword);
        String meaningData = convertByteToString(EngineNative.LibGetMeaningData(dbType.getValue(), convertSearchWord, dbIndex, ENGINE_BUFFER_SIZE_MEANING, bSelectedAll), false);
        // Unlike getMeaning, a null decoded result becomes an empty string; bSelectedAll goes
        // straight to the native call.
        return null == meaningData ? "" : meaningData;
    }

    public String getMeaningOutByHTML(String keyword, int dbIndex, DBType dbType)
    {
        if (keyword == null || 0 > dbIndex || dbType == DBType.DEDT_MAX || DBType.DEDT_TOTAL_SEARCH == dbType)
            return null;

        if (!setCurrentDBType(dbType))
            return null;

        byte[] convertSearchWord = convertSearchWordToByte(keyword);
        // HTML variant of getMeaning, with the same guards and buffer size.
        byte[] meaningOutByHtml = EngineNative.LibGetMeaningOutByHTMLWithToken(dbType.getValue(),
                MAX_SEARCHING_SIZE,
                convertSearchWord,
                dbIndex,
                ENGINE_BUFFER_SIZE_MEANING);
        return convertByteToString(meaningOutByHtml, false);
    }

    public String getNormalizeKeyword(String keyword, DBType dbType)
    {
        // Returns null for DEDT_MAX or a null native reply, but an empty string when the database
        // cannot be opened.
        if (dbType == DBType.DEDT_MAX)
            return null;

        if (setCurrentDBType(dbType) == false)
            return "";

        byte[] convertSearchWord = convertSearchWordToByte(keyword);
        byte[] normalizedKeyword = EngineNative.LibGetNormalizeKeyword(dbType.getValue(), convertSearchWord);
        if (normalizedKeyword == null)
            return null;

        return convertByteToString(normalizedKeyword, false);
    }

    public int getSourceLanguage(DBType dbType)
    {
        // Languages are returned as raw native integers; DEL_MAX's value marks DEDT_MAX or a
        // database that cannot be opened.
        if (dbType == DBType.DEDT_MAX)
            return DictLanguage.DEL_MAX.getValue();

        if (setCurrentDBType(dbType) == false)
            return DictLanguage.DEL_MAX.getValue();

        return EngineNative.LibGetSourceLanguage(dbType.getValue());
    }

    public ArrayList <String> getSpellCheckResultList()
    {
        return spellCheckSearcher.getResultList();
    }

    public int getTargetLanguage(DBType dbType)
    {
        // Same rules as getSourceLanguage, for the target language.
        if (dbType == DBType.DEDT_MAX)
            return DictLanguage.DEL_MAX.getValue();

        if (setCurrentDBType(dbType) == false)
            return DictLanguage.DEL_MAX.getValue();

        return EngineNative.LibGetTargetLanguage(dbType.getValue());
    }

    public ArrayList <WordListItem> getTotalResultList()
    {
        return totalSearcher.getResultList();
    }

    public char getTraditionalToSimplified(char traditional )
    {
        byte[] toSimplified = EngineNative.LibTraditionalToSimplified(String.valueOf(traditional).getBytes(StandardCharsets.UTF_16LE));
        if (toSimplified == null)
            return traditional;

        return new String(toSimplified, StandardCharsets.UTF_16LE).charAt(0);
    }

    public ArrayList <WordListItem> getWordResultList()
    {
        return wordSearcher.getResultList();
    }

    public EngineError initNativeEngine()
    {
        // Clears the open type so that the next lookup after engine init opens its database again;
        // any nonzero native status maps to ENGINE_INIT_FAIL.
        currentDbType = DBType.DEDT_MAX;
        if (!libraryLoaded)
            return EngineError.LIB_SO_LOAD_FAIL;

        int ret = EngineNative.LibInit(null, false, true, false);
        return 0 == ret ? EngineError.NONE : EngineError.ENGINE_INIT_FAIL;
    }

    public EngineError loadLibrary()
    {
        // Failure is returned, not thrown, and leaves libraryLoaded false; methods that check the
        // flag then return early.
        EngineError err = EngineError.LIB_SO_LOAD_FAIL;
        final String libName = DictSettings.INSTANCE.getLibName();
        try
        {
            Log.i(TAG, "Trying to load " + libName);
            System.loadLibrary(libName);
            libraryLoaded = true;
            err = EngineError.NONE;
        }
        catch (UnsatisfiedLinkError e)
        {
            Log.e("JNI", "Warning: Could not load " + libName);
            libraryLoaded = false;
        }
        return err;
    }

    public boolean searchHangulro(String searchWord, DBType dbType)
    {
        if (null == searchWord || searchWord.isEmpty() || dbType == DBType.DEDT_MAX || DBType.DEDT_TOTAL_SEARCH == dbType)
            return false;

        if (!setCurrentDBType(dbType))
        {
            hangulroSearcher.destroy();
            return false;
        }
        // The buffer mode is set before every search because searchTotal switches it to the other
        // mode.
        EngineNative.LibChangeBuf(ENGINE_NOT_USE_RESULT_ALL);

        searchWord = trimSearchWord(searchWord);
        return hangulroSearcher.searchWord(searchWord, dbType);
    }

    public boolean searchInitial(String searchWord, DBType dbType, int rowCount)
    {
        if (null == searchWord || searchWord.isEmpty() || dbType == DBType.DEDT_MAX || DBType.DEDT_TOTAL_SEARCH == dbType)
            return false;

        if (!setCurrentDBType(dbType))
        {
            initialSearcher.destroy();
            return false;
        }
        EngineNative.LibChangeBuf(ENGINE_NOT_USE_RESULT_ALL);

        searchWord = trimSearchWord(searchWord);
        return initialSearcher.searchWord(searchWord, dbType, rowCount);
    }

    /**
     * Does not use the open dictionary: the spell checker gets its own English data file from the
     * asset DB directory along with dictLanguage.
     */
    public boolean searchSpellCheck(String searchWord, DictLanguage dictLanguage)
    {
        if (null == searchWord || searchWord.isEmpty())
            return false;

        String spellCheckEngdbPath = DictSettings.INSTANCE.getAssetDBPath();
        spellCheckEngdbPath += "SpellCheck_EngDB.dat";

        return spellCheckSearcher.searchWord(searchWord, dictLanguage, spellCheckEngdbPath);
    }

    public boolean searchTotal(String searchWord, DBType dbType, int rowCount)
    {
        if (null == searchWord || searchWord.isEmpty() || dbType == DBType.DEDT_MAX || DBType.DEDT_TOTAL_SEARCH == dbType)
            return false;

        if (!setCurrentDBType(dbType))
        {
            totalSearcher.destroy();
            return false;
        }
        // The only search that uses the "result all" buffer mode.
        EngineNative.LibChangeBuf(ENGINE_USE_RESULT_ALL);

        searchWord = trimSearchWord(searchWord);
        return totalSearcher.searchWord(searchWord, dbType, rowCount);
    }

    /**
     * On success, stores the untrimmed keyword and the last row of this page for dbType. A failed
     * or empty search, or a database that cannot be opened, returns false and leaves any earlier
     * entry for dbType in place.
     */
    public boolean searchWord(String searchWord, DBType dbType, int rowCount)
    {
        if (null == searchWord || searchWord.isEmpty() || dbType == DBType.DEDT_MAX || DBType.DEDT_TOTAL_SEARCH == dbType)
            return false;

        if (!setCurrentDBType(dbType))
        {
            wordSearcher.destroy();
            return false;
        }
        EngineNative.LibChangeBuf(ENGINE_NOT_USE_RESULT_ALL);

        // the untrimmed word is kept so that searchWordNext can compare against the caller's input
        if (wordSearcher.searchWord(trimSearchWord(searchWord), dbType, rowCount))
        {
            ArrayList <WordListItem> results = wordSearcher.getResultList();
            int count = results.size();
            // Only a non-empty page updates the stored entry.
            if(count > 0){
                WordListItem lastItem = results.get(count -1);
                lastSearchResults.put(dbType, new Pair<>(searchWord, lastItem));
                return true;
            }
        }
        return false;
    }

    /**
     * Continues the last searchWord for dbType. Example: after searchWord("app", X, 20),
     * searchWordNext("app", X, 20) asks the searcher for rows after the stored last row; calling
     * it with "apple" instead removes X's entry and returns false, so a new searchWord is needed.
     */
    public boolean searchWordNext(String searchWord, DBType dbType, int rowCount)
    {
        if (null == searchWord || searchWord.isEmpty() || dbType == DBType.DEDT_MAX || DBType.DEDT_TOTAL_SEARCH == dbType)
            return false;

        if (lastSearchResults.isEmpty() || !lastSearchResults.containsKey(dbType))
            return false;

        Pair<String, WordListItem> pair = lastSearchResults.get(dbType);
        final String lastKeyword = pair.first;
        // Exact, case-sensitive comparison against the untrimmed text stored by searchWord or
        // setLastWordInfo.
        if(!lastKeyword.equals(searchWord)){
            lastSearchResults.remove(dbType);
            return false;
        }

        WordListItem lastItem = pair.second;
        // If the database cannot be opened, the searcher is destroyed and false is returned; the
        // stored entry is kept.
        if (!setCurrentDBType(dbType))
        {
            wordSearcher.destroy();
        }
        else
        {
            EngineNative.LibChangeBuf(ENGINE_NOT_USE_RESULT_ALL);

            int wildCardIndex = DictString.INSTANCE.getIndexOfWildcardCharacter(searchWord);
            // A wildcard character anywhere in the caller's keyword switches the continuation to
            // wildcard mode.
            boolean isWildcardSearch = wildCardIndex >= 0;

            // The continuation is keyed by the stored row's own keyword, suid and dbType, not by
            // the caller's text.
            if (wordSearcher.searchWordNext(lastItem.getKeyword(), lastItem.getSuid(), lastItem.getDbType(), rowCount, isWildcardSearch))
            {
                ArrayList <WordListItem> results = wordSearcher.getResultList();
                int count = results.size();
                if(count > 0){
                    WordListItem newLastItem = results.get(count -1);
                    lastSearchResults.put(dbType, new Pair<>(searchWord, newLastItem));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true with no native work when this type is already open under the same sample
     * setting. DEDT_TOTAL_SEARCH also returns true but opens nothing. Otherwise it builds the file
     * path, sets the native type and collator, then opens the file; currentDbType changes only
     * when LibOpenDB returns 0.
     */
    public boolean setCurrentDBType(DBType dbType)
    {
        if (dbType == DBType.DEDT_MAX)
            return false;

        if (currentDbType == dbType && sampleDictionary == DictSettings.INSTANCE.isSampleDictionary())
            return true;

        if (dbType == DBType.DEDT_TOTAL_SEARCH)
        {
            return true;
        }

        final String fileName = DictDBManager.INSTANCE.getDictFilename(dbType);
        // An empty file name for this type fails before any native state is touched.
        if (fileName.isEmpty())
        {
            return false;
        }
        String DBName = DictSettings.INSTANCE.getDictDBPath();
        DBName += fileName;
        final DictSettings settings = DictSettings.INSTANCE;
        // In sample mode, every type opens the same trial data file from the full DB path instead
        // of its own file.
        if (settings.isSampleDictionary())
        {
            DBName = settings.getDBFullPath();
            DBName += "Trial_NewACEEngToKorDictionaryUCS2LESUIDDBwH.dat";
        }

        File file = new File(DBName);
        if (!file.exists())
        {
            return false;
        }

        // The collator is initialized only for types that ICUCollator.isUsableICU accepts.
        EngineNative.LibSetDicType(dbType.getValue());
        if (ICUCollator.isUsableICU(dbType))
            ICUCollator.getInstance().initialize(dbType);

        // The sample flag is recorded here and also passed to the native open.
        sampleDictionary = settings.isSampleDictionary();
        if( EngineNative.LibOpenDB(DBName.getBytes(StandardCharsets.UTF_8), sampleDictionary) == 0)
        {
            currentDbType = dbType;
            return true;
        }

        return false;
    }

    public void setLastWordInfo(String searchWord, DBType dbType, WordListItem wordInfo )
    {
        // Sets or replaces the continuation point for searchWordNext directly; the keyword must
        // later match the text passed to searchWordNext exactly.
        lastSearchResults.put(dbType, new Pair <>(searchWord, wordInfo));
    }
}
