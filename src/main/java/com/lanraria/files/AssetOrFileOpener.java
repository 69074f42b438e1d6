package com.lanraria.files;

import android.content.res.AssetManager;

import com.google.inject.Inject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens asset or local file.
 */
public class AssetOrFileOpener
{
    private final AssetManager assetManager;

    @Inject
    public AssetOrFileOpener(AssetManager assets)
    {
        this.assetManager = assets;
    }

    private class ParsedPath
    {
        public String path;
        public Boolean isAsset = false;
    }

    private ParsedPath parsePath(String filePath)
    {
        final ParsedPath parseResult = new ParsedPath();

        if (filePath.startsWith("file://"))
            filePath = filePath.substring("file://".length());

        if (filePath.startsWith("/android_asset/"))
        {
            filePath = filePath.substring("/android_asset/".length());
            parseResult.isAsset = true;
        }

        parseResult.path = filePath;

        return parseResult;
    }

    public InputStream openStream(final String filePath) throws IOException
    {
        final ParsedPath parseResult = parsePath(filePath);

        // Assets are opened by their path relative to the asset root; everything else is opened
        // from the filesystem.
        return (parseResult.isAsset) ? assetManager.open(parseResult.path) : new FileInputStream(parseResult.path);
    }
}
