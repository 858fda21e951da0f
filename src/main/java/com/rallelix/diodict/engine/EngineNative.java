/*
 * Declares the static native entry points of the dictionary engine, covering engine and database
 * setup, word search, spell checking, word-list browsing, meaning output and character conversion.
 * None of the methods has a Java body. Each call is bound at run time to a native implementation,
 * and calling one before that library is loaded throws UnsatisfiedLinkError. Words and results
 * mostly travel as byte arrays. StringConvert turns Strings into UTF-16LE bytes and
 * zero-terminated UTF-16LE bytes back into Strings, and it calls LibGetUnicodeFromDioSymbol while
 * decoding symbols.
 */
package com.rallelix.diodict.engine;

/**
 * Every member is static, so callers use the class directly and never create an instance.
 */
public class EngineNative {
	
	public static native byte[] LibGetEngineVersion();
	public static native int LibInit(byte[] filename, boolean bTrBook, boolean bNormalize, boolean bForceInit);
	public static native int LibTerminate();
	
	
	public static native int LibSpellCheckInit(byte[] byteDioPath, int searchthreshold);
	public static native int LibSpellCheckSearch(byte[] word, int threshold);
	public static native int LibSpellCheckTerm();
	public static native int LibGetSpellCheckResultNum();
	public static native byte[] LibGetSpellCheckWordByIndex(int nResultIndex);
	
	public static native byte[] LibGetDBVersion(int dictNum);
	public static native int LibGetWordSuid(int dictNum);
	public static native	int LibGetSourceLanguage(int dictNum);
	public static native int LibGetTargetLanguage(int dictNum);

	public static native byte[] LibGetNormalizeKeyword(int dictType, byte[] word);
	public static native	int LibGetContentsVendor(int dictNum);
	
	/**
	 * StringConvert passes a decimal symbol code that it has cast to short. It also casts the
	 * returned value to short before using it as a char.
	 */
	public static native int LibGetUnicodeFromDioSymbol(int KSC);
	
	/**
	 * Returns a ResultWordList built on the native side, which carries a size, a position and an
	 * exact-match flag.
	 */
	public static native ResultWordList LibGetResult();
	public static native int LibGetResultSize();
	public static native void LibSetResultSize(int size);

	/**
	 * When the word comes from StringConvert.convertSearchWordToByte it is UTF-16LE with no
	 * terminating zero unit.
	 */
	public static native int LibSearchWord(byte[] word, boolean bInCompleteSearch);
	public static native byte[] LibGetMeaning(int dictNum, int nth, byte fgColor[], int fontSize, int imageSize, boolean bUseRecordColor, boolean b2Unicode);
	public static native byte[] LibGetImportantMeaning(int dictNum,int nth,byte fgColor[],int fontSize, int imageSize, boolean bUseRecordColor, boolean b2Unicode);
	public static native byte[] LibGetMeaningOutByHTML(int dictNum,int nth,byte fgColor[],int fontSize, int imageSize);
	public static native byte[] LibGetMeaningOutByHTMLWithToken(int dictNum,int nth,byte fgColor[],int fontSize, int imageSize);
	
	public static native byte[] LibGetMeaningData(int dictNum,byte fgColor[],int fontSize, int imageSize, boolean bUseRecordColor);
	
	public static native int LibUnifiySearch(byte[] word, int isForce, int dbType, int nMode);
	
	//////////////////////살펴보기
	public static native int LibInitialSearch(byte[] word);
	public static native byte[] LibGetWordList(int wordListId, int nPosition);
	public static native byte[] LibGetFirstWordList(int wordListId);
	public static native byte[] LibGetLastWordList(int wordListId);
	
	public static native byte[] LibTraditionalToSimplified(byte[] word);
	public static native byte[] LibKatakanaToHirakana(byte[] word);
	public static native int LibHangulroSearch(int[] wordList, boolean bDjt, int nMode);
	
	
	
	public static native void LibChangeBuf(boolean bUp);
	
	public static native void LibSetDicType(int dicType); 
	
	public static native int LibOpenDB(byte[] dic_Filename, boolean isForce);
	
	public static native int LibSearchHyperNearList(byte[] hyperLink);
	public static native int LibInitialSearchByWL(byte[] word, int wordListId);
	public static native int LibSearchByWL(byte[] _word, int nPosition, boolean isApprox);
	public static native int LibWildCardSearch(byte[] _word);
	public static native int LibWildCardSearchByWL(byte[] _word, int _position);
	
	
}
