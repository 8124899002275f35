/*
 * Keeps a list of NetDataElement objects together with two byte arrays, an array file and a data
 * file, that encode them. The arrays act as a cache: the file constructor takes them as given and
 * parses the array file into elements, add and addAll set both to null, and the two getters
 * rebuild them on demand by having each element write itself into both streams in list order.
 */
package net.syralia.devconfig.config;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.syralia.util.lang.ByteUtil;

class NetData
  {

    // fields
    private List elements;
    /**
     * null means the cached files no longer match elements; both are set and cleared together.
     */
    private byte[] arrayFile;
    private byte[] dataFile;

    public NetData()
      {
        elements = new ArrayList();

        invalidateFiles();
      }

    /**
     * The given arrays are kept as the cache unchanged, so the getters return these same arrays
     * until an element is added.
     */
    NetData(byte[] arrayFile, byte[] dataFile)
       throws Exception
      // pre-condition: the caller is responsible for pulling out the
      //   arrayFile and the dataFile from the file system
      {
        this.arrayFile = arrayFile;
        this.dataFile = dataFile;

        byte[][] arrayFileElements;

        // the array file holds fixed-size 40-byte entries
        arrayFileElements = ByteUtil.getArray(arrayFile, NetDataElement.SIZE);

        elements = new ArrayList();

        for (int i = 0; i < arrayFileElements.length; i++)
          {
            NetDataElement element;

            try
              {
                // Each element gets its own fixed-size slice of the array file plus the whole data
                // file; a failure is rethrown as a plain Exception carrying only the message, so
                // the original type and stack trace are not kept.
                element = new NetDataElement(arrayFileElements[i], dataFile);
              }
            catch (Exception e)
              {
                String failureString;

                failureString = new StringBuilder("Error creating NetDataElement from file system: ").append(e.getMessage()).toString();

                throw new Exception(failureString);
              }

            elements.add(element);
          }
      }

    public void add(NetDataElement element)
      {
        elements.add(element);

        invalidateFiles();
      }

    public void addAll(List elements)
      {
        this.elements.addAll(elements);

        invalidateFiles();
      }

    public Iterator iterator()
      {
        // Iterates the live list rather than a copy.
        return(elements.iterator());
      }

    public byte[] getArrayFile()
       throws Exception
      {
        ensureFilesValid();

        return(arrayFile);
      }

    public byte[] getDataFile()
       throws Exception
      {
        ensureFilesValid();

        return(dataFile);
      }

    private void prepareFiles()
       throws Exception
      {
        ByteArrayOutputStream arrayFile;
        ByteArrayOutputStream dataFile;

        arrayFile = new ByteArrayOutputStream();
        dataFile = new ByteArrayOutputStream();

        // Elements are written in list order, each appending its entry to the array file and its
        // data to the data file.
        for (Iterator i = elements.iterator(); i.hasNext();)
          {
            ((NetDataElement) i.next()).write(arrayFile, dataFile);
          }

        this.arrayFile = arrayFile.toByteArray();
        this.dataFile = dataFile.toByteArray();
      }

    private boolean filesValid()
      {
        return(arrayFile != null && dataFile != null);
      }

    private void ensureFilesValid()
       throws Exception
      {
        if (!filesValid())
            prepareFiles();
      }

    private void invalidateFiles()
      {
        arrayFile = null;
        dataFile = null;
      }

  }
