/*
 * Enumerates request codes sent to the parent side, grouped by area: function and script step
 * registration, clipboard, script triggering, expression and SQL evaluation, data, text, binary
 * stream, date, character style, row vector, window and manifest operations.
 */
package com.nortetix.fmkit;

public enum CodeToParent {
	/**
	 * ordinal() follows declaration order, so inserting a constant anywhere changes the ordinal of
	 * every constant after it.
	 */
	finished, clearMemory, unregisterFunction, registerFunction, unregisterScriptStep, registerScriptStep,

	getClipboardFormats, getClipboardData, setClipboardData, triggerScript,

	evaluateExpression, executeSql11, getFmDataAsFmText, createFmText, setStringData, getFmDataAsString,

	writeFmTextToFmData, createEmptyFmData, isEmpty, getTextLength, getLongData, getDoubleData, getFmDataAsFmBinary,
	getNativeType, getStreamCount, getStreamType, getStreamData, addStream, removeStream, getStreamSize,
	getStreamTotalSize, createFmBinary, addStreamFnam, addStreamSize, writeFmBinaryToFmData,

	getDateTimeDataAsSeconds, setDateTimeData,

	createCharStyle, setFace, setFontID, setFontSize, setColor, getFace, getFontID, getFontSize,

	createEmptyFmText, appendBytesToFmText, appendText, setCharStyle, getCharStyle, getDefaultCharStyle,

	getRowVectSize, getRowVectData, isRowVectEmpty, getDataVectSize, getDataVectData, executeSql13, readBytesFromFmText,

	getStreamFnam, createFmBinaryFromFile, createFmBinaryFromBytes,

	createFmBinaryWithContext, appendFmBinaryWithContext, closeFmBinaryWithContext,

	bringAppWindowToFront, bringProcessWindowToFront, setFmAsParentWindow, showFileChooser, getFmWindowCoordinates,

	onError, showFauxWindow, getActiveWindowName, storeDllPth, getManifestAttributes, getFmWindowHandle,
	enableFmWindow, disableFmWindow, disableWindowManagement,

	unused
}
