/*
 * Maps file names and MIME types to a fixed set of constants, each holding one MIME type, a list
 * of extensions whose first entry is the primary one, and a compressed flag. Both lookups scan the
 * constants in declaration order and return the first match, so where constants share a MIME type
 * (fp7 and fmp12, jar and war) the earlier one is returned. Unmatched names fall back to binary,
 * and unmatched MIME types fall back to unknown.
 */
package com.nortetix.io;

import com.nortetix.shared.StringUtils;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *
 * File types with their mime type, file extensions and whether they are already compressed.
 *
 */
public enum FileType {

	@SuppressWarnings("SpellCheckingInspection")
	unknown("application/unknown", false, "dat"),

	@SuppressWarnings("SpellCheckingInspection")
	binary("application/octet-stream", false, "bin", "exe"),

	// Images
	png("image/png", true, "png"),
	jpeg("image/jpeg", true, "jpg", "jpeg"),
	gif("image/gif", true, "gif"),
	tiff("image/tiff", false, "tif", "tiff"),

	mpeg4audio("audio/mp4", true, "m4a"),
	mpeg4video("video/mp4", true, "mp4"),
	mpeg3("audio/mp3", true, "mp3"),
	mov("video/quicktime", true, "mov"),

	// Text files
	html("text/html", false, "htm", "html"),
	css("text/css", false, "css"),
	scss("text/x-scss", false, "scss"),
	javascript("application/javascript", "js"),
	plaintext("text/plain", false, "txt"),
	json("application/json", false, "json"),

	map("application/x-navimap", false, "map"),
	markdown("text/markdown", false, "md"),
	csv("text/csv", "csv"),

	pdf("application/pdf", false, "pdf"),

	// MS File types
	doc("application/msword", false, "doc"),
	docx("application/vnd.openxmlformats-officedocument.wordprocessingml.document", true, "docx", "docm", "dotx", "dotm"),
	xlsx("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", true, "xlsx"),
	pptx("application/vnd.openxmlformats-officedocument.presentationml.presentation", true, "pptx"),

	// FileMaker File types
	fp7("application/x-filemaker", false, "fp7"),
	fmp12("application/x-filemaker", false, "fmp12"),

	zip("application/zip", true, "zip"),
	gzip("application/gzip", true, "gzip"),
	jar("application/java-archive", true, "jar"),
	war("application/java-archive", true, "war"),

	opentypefont("application/vnd.ms-fontobject", "eot"),
	outlinefont("application/font-sfnt ", "otf"),
	svg("image/svg+xml", "svg"),
	truetypefont("application/font-sfnt", "ttf"),
	woff("application/font-woff", "woff"),
	woff2("font/woff2", "woff2");

	private static final Logger log = Logger.getLogger(FileType.class.getName());

	private final String mimeType;
	private final List<String> extensions;
	private final boolean compressed;

	/**
	 * Constants built through this constructor get compressed set to false.
	 */
	FileType(@SuppressWarnings("SameParameterValue") String mimeType, String... extensions) {
		this(mimeType, false, extensions);
	}

	FileType(String mimeType, boolean compressed, String... extensions) {
		this.mimeType = mimeType;
		this.compressed = compressed;
		// The list wraps the varargs array and has a fixed size. getPrimaryExtension needs at
		// least one extension, which every constant supplies.
		this.extensions = Arrays.asList(extensions);
	}

	public String getPrimaryExtension() {
		return extensions.get(0);
	}
	
	public String getMimeType() {
		return mimeType;
	}

	@NotNull
	public static FileType fileTypeForFileName(String filename) {

		// A name ending in a slash returns binary without a warning.
		if (!filename.endsWith("/")) {
			// The suffix is the text after the last dot. With no dot, lastIndexOf gives -1, so the
			// whole name such as "README" is checked. Matching is case-sensitive: "photo.JPG"
			// gives "JPG", matches nothing and returns binary.
			String suffix = filename.substring(filename.lastIndexOf('.')+1);
			for (FileType fileType : FileType.values()) {
				if (fileType.extensions.contains(suffix)) {
					return fileType;
				}
			}
			log.warning("Could not determine file type for '" + filename + "'; will use binary");
		}
		return binary;
	}

	@NotNull
	public static FileType fileTypeForMimeType(@Nullable String mimeType) {

		// Input that StringUtils.isEmpty rejects goes straight to unknown.
		if (!StringUtils.isEmpty(mimeType, true)) {
			// Lowercasing and trimming happen before the cut at the semicolon, so "Text/HTML;
			// charset=UTF-8" becomes "text/html" and matches html.
			mimeType = mimeType.toLowerCase().trim();
			// ignore parameters such as "; charset=..."
			int semicolonIndex = mimeType.indexOf(';');
			if (semicolonIndex != -1) {
				mimeType = mimeType.substring(0, semicolonIndex);
			}
			for (FileType fileType : FileType.values()) {
				if (fileType.mimeType.equals(mimeType)) {
					return fileType;
				}
			}
		}
		return unknown;
	}

	/**
	 * The flag comes from the constructor, so png gives true and tiff gives false.
	 */
	public boolean isCompressed() {
		return this.compressed;
	}
}
