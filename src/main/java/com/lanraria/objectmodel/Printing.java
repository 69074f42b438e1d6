/*
 * Exposes print jobs to RPC callers through the PrintService obtained from the provider at
 * construction. Each operation first checks that a service was returned and throws
 * UnsupportedOperationException if not; otherwise it looks the job up by integer id through
 * getHandle. Job details are copied into nested classes with public fields: Info, then Attributes,
 * MediaSize, Margins, Resolution and page Range objects built from the print library's types.
 * dispose holds no resources and does nothing.
 */
package com.lanraria.objectmodel;

import android.content.pm.PackageManager;

import com.google.inject.Inject;
import com.lanraria.lang.Disposable;
import com.lanraria.print.PageRange2;
import com.lanraria.print.PrintAttributesInfo;
import com.lanraria.print.PrintJobInfo2;
import com.lanraria.print.PrintService;
import com.lanraria.print.PrintServiceProvider;
import com.lanraria.rpc.RPCHideMethod;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RPCInterface("printing")
public class Printing implements Disposable {

  PackageManager packageManager;
  PrintService printManager;

  @Inject
  public Printing(PackageManager packageManager, PrintServiceProvider printManagerProviderInterface) {
    this.packageManager = packageManager;
    // The service is fetched only once; a null here makes later job calls throw
    // UnsupportedOperationException instead of a NullPointerException.
    this.printManager = printManagerProviderInterface.getPrintService();
  }

  @Override
  @RPCHideMethod
  public void dispose() {
  }

  public void cancel(int id) {

    if (printManager == null) {
      throw new UnsupportedOperationException();
    }
    printManager.getHandle(id).cancel();
  }

  public void restart(int id) {

    if (printManager == null) {
      throw new UnsupportedOperationException();
    }
    printManager.getHandle(id).restart();
  }

  @RPCMethod("info")
  public Info getInfo(int id) {

    if (printManager == null) {
      throw new UnsupportedOperationException();
    }

    // Null info from the handle gives a null result rather than an empty Info.
    PrintJobInfo2 i = printManager.getHandle(id).getInfo();
    if (i != null) {
      return new Info(i);
    }
    return null;
  }

  @RPCMethod("printJobs")
  public Set<Integer> getPrintJobs() {

    if (printManager == null) {
      throw new UnsupportedOperationException();
    }

    return printManager.getJobIds();
  }

  public Set<Integer> getPrintJob(int id) {

    if (printManager == null) {
      throw new UnsupportedOperationException();
    }

    return printManager.getJobIds();
  }

  /**
   * These are inner, non-static classes, so each instance needs an enclosing Printing; they only
   * copy values into public fields.
   */
  @SuppressWarnings("unused")
  public class Range {

    public int start;
    public int end;

    public Range(PageRange2 range) {
      start = range.getStart();
      end = range.getEnd();
    }
  }

  @SuppressWarnings("unused")
  public class Info {

    public int copies;
    public long creationTime;
    public String label;
    public int state;
    public String localPrinterId;
    public Attributes attributes;
    public List<Range> pages;

    public Info(PrintJobInfo2 printJobInfo) {
      copies = printJobInfo.getCopies();
      creationTime = printJobInfo.getCreationTime();
      label = printJobInfo.getLabel();

      // A null page list leaves pages null rather than empty, so "no page data" stays distinct
      // from "no pages".
      List<PageRange2> pages = printJobInfo.getPages();
      if (pages != null) {
        this.pages = new ArrayList<Range>(pages.size());
        for (PageRange2 page : pages) {
          this.pages.add(new Range(page));
        }
      }

      state = printJobInfo.getState();
      localPrinterId = printJobInfo.getPrinterId();

      PrintAttributesInfo attributesInfo = printJobInfo.getAttributes();
      // Missing attributes leave a null field rather than an Attributes object with every part
      // absent.
      attributes = attributesInfo != null ? new Attributes(attributesInfo) : null;
    }
  }

  @SuppressWarnings("unused")
  public class Attributes {
    public MediaSize mediaSize;
    public Resolution resolution;
    public int colorMode;
    public Margins minMargins;

    public Attributes(PrintAttributesInfo attributes) {
      colorMode = attributes.getColorMode();
      // Each part may be absent on its own; only the parts that are present are wrapped, and the
      // rest stay null, while colorMode is always copied.
      com.lanraria.print.MediaSize ms = attributes.getMediaSize();
      com.lanraria.print.Margins mm = attributes.getMargins();
      com.lanraria.print.Resolution r = attributes.getResolution();
      mediaSize = ms != null ? new MediaSize(ms) : null;
      minMargins = mm != null ? new Margins(mm) : null;
      resolution = r != null ? new Resolution(r) : null;
    }
  }

  @SuppressWarnings("unused")
  public class MediaSize {
    public String id;
    public String label;
    public int widthMils;
    public int heightMils;

    public MediaSize(com.lanraria.print.MediaSize mediaSize) {
      id = mediaSize.getId();
      label = mediaSize.getLabel();
      widthMils = mediaSize.getWidthMils();
      heightMils = mediaSize.getHeightMils();
    }
  }

  @SuppressWarnings("unused")
  public class Margins {
    public int leftMils;
    public int topMils;
    public int rightMils;
    public int bottomMils;

    public Margins(com.lanraria.print.Margins margins) {
      leftMils = margins.getLeftMils();
      topMils = margins.getTopMils();
      rightMils = margins.getRightMils();
      bottomMils = margins.getBottomMils();
    }
  }

  @SuppressWarnings("unused")
  public class Resolution {
    public String id;
    public String label;
    public int horizontalDpi;
    public int verticalDpi;

    public Resolution(com.lanraria.print.Resolution resolution) {
      id = resolution.getId();
      label = resolution.getLabel();
      horizontalDpi = resolution.getHorizontalDpi();
      verticalDpi = resolution.getVerticalDpi();
    }
  }
}
