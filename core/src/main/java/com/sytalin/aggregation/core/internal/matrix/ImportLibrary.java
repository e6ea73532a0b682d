/*
 * Keeps named data sources and import queries, each query linked to a source held here, and saves
 * or loads the whole set as encrypted UTF-8 XML. Adding clones the incoming objects so the library
 * owns its copies. An incoming source that rendezvouses with a held one is reused, and a name
 * clash is settled by overwriting or by renaming the newcomer. A query brings its source along,
 * and overwriting a source repoints the queries that used the replaced one.
 */
package com.sytalin.aggregation.core.internal.matrix;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.matrix.QImportQueryConfiguration;
import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.core.api.xml.IXMLable;
import com.subx.general.core.api.xml.InvalidTagException;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.api.xml.XMLTagFactory;
import com.subx.general.core.iapi.XCloneContext;
import com.subx.general.core.iapi.role.CurrentSession;
import com.subx.general.core.iapi.security.AbstractSecurityContext;
import com.subx.general.core.iapi.security.SecurityAlgorithm;
import com.subx.general.core.iapi.security.SecurityUtils;
import com.subx.general.core.iapi.util.NameUtilities;
import com.subx.general.core.iapi.util.ObjectUtilities;
import com.subx.general.core.iapi.xml.XMLException;
import com.subx.general.core.iapi.xml.XMLReader;
import com.subx.general.core.iapi.xml.XMLWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ImportLibrary
    implements IXMLable
{
    /**
     * Security context for the library stream. The key and the initial vector are copies of the
     * stream key, starting at offsets 24 and 28, with the requested length.
     */
    private static final AbstractSecurityContext LIBRARY_KEY_TYPE = new AbstractSecurityContext("Data Import Library")
    {
        @Override
        public byte[] generateKey(byte[] streamKey, int length)
        {
            return copyOf(streamKey, 24, length);
        }

        @Override
        public byte[] generateInitialVector(byte[] streamKey, int length)
        {
            return copyOf(streamKey, 28, length);
        }
    };

    /**
     * A load through setXMLTagValue replaces both lists with new objects, so references taken
     * before a read go stale.
     */
    private List<IAggregatedDataSource> sources=new ArrayList<>();
    private List<QImportQueryConfiguration> queries=new ArrayList<>();

    public ImportLibrary withQueries(List<QImportQueryConfiguration> queries)
    {
        // Duplicates are checked before anything is cleared, so a rejected call leaves the library
        // unchanged. Example: names "a", "b", "a" give 2 distinct out of 3, so it throws.
        if(queries.stream().map(QImportQueryConfiguration::getName).distinct().count()!=queries.size())
        {
            throw new RuntimeException("Cannot add queries with duplicate names");
        }
        // Only the queries are cleared. Because the incoming names are distinct, no renaming
        // happens, and each query's source is added or reused through addQuery.
        this.queries.clear();
        queries.stream().forEach(q->addQuery(q,false));
        return this;
    }

    public ImportLibrary withSources(List<IAggregatedDataSource> sources)
    {
        if(sources.stream().map(IAggregatedDataSource::getLabel).distinct().count()!=sources.size())
        {
            throw new RuntimeException("Cannot add sources with duplicate names");
        }
        // Only the sources are cleared; the held queries are left as they are.
        this.sources.clear();
        sources.stream().forEach(s->_addSource(s,false));
        return this;
    }

    public boolean contains(IAggregatedDataSource source)
    {
        // A match means the argument rendezvouses with a held source; the label and identity are
        // not compared.
        return sources.stream().anyMatch(source::shouldRendezvousWith);
    }

    public Stream<QImportQueryConfiguration> getQueriesLinkedTo(IAggregatedDataSource source)
    {
        return queries.stream().filter(q->q.getSource().shouldRendezvousWith(source));
    }

    public Optional<IAggregatedDataSource> getSource(String name)
    {
        // The first source with an equal label; labels are kept unique by _addSource.
        return sources.stream().filter(s->name.equals(s.getLabel())).findAny();
    }

    public Optional<QImportQueryConfiguration> getQuery(String name)
    {
        return queries.stream().filter(q->name.equals(q.getName())).findAny();
    }

    public ImportLibrary addQuery(QImportQueryConfiguration query,
                           boolean overwrite)
    {
        // The query is cloned and its source resolved in one clone context. The clone then points
        // at the library's own source, existing or newly added, not at the caller's.
        QImportQueryConfiguration copy=XCloneContext.inContext(
            ()->{
                QImportQueryConfiguration clone=(QImportQueryConfiguration)XCloneContext.cInstance.clone(query);
                clone.source(_addSource(query.getSource(),overwrite));
               return clone;
            }
        );
        // See if a query with the same name already exists
        QImportQueryConfiguration existing=getQuery(copy.getName()).orElse(null);
        // With overwrite the old query of the same name is dropped. Otherwise legalizeExistingName
        // renames the copy through copy::name, using a test of whether a held query already bears
        // a name.
        if(existing!=null)
        {
            if(overwrite)
            {
                queries.remove(existing);
            }
            else
            {
                NameUtilities.legalizeExistingName(copy.getName(),
                    name -> queries.stream()
                        .map(QImportQueryConfiguration::getName).anyMatch(name::equals),
                                                   copy::name);
            }
        }
        // In every case the copy goes at the end of the list.
        queries.add(copy);

        return this;
    }

    protected IAggregatedDataSource _addSource(IAggregatedDataSource source,
                                     boolean overwrite)
    {
        IAggregatedDataSource copy;
        // An existing rendezvous match is returned as it is: nothing is cloned or renamed, and the
        // overwrite flag has no effect.
        if(contains(source))
        {
            // Already contains the source
            return sources.stream().filter(source::shouldRendezvousWith).findAny().get();
        }
        else
        {
            copy=XCloneContext.inContext(
                ()-> (IAggregatedDataSource)XCloneContext.cInstance.clone(source));
        }
        // This is a label clash with a source that did not rendezvous with the incoming one.
        IAggregatedDataSource existing=getSource(copy.getLabel()).orElse(null);
        if(existing!=null)
        {
            if(overwrite)
            {
                sources.remove(existing);
                // Queries that used the replaced source are pointed at the new copy, so none refer
                // to a source no longer held.
                getQueriesLinkedTo(existing).forEach(q->q.source(copy));
            }
            else
            {
                NameUtilities.legalizeExistingName(copy.getLabel(),
                    label->sources.stream().map(IAggregatedDataSource::getLabel).anyMatch(label::equals),
                    copy::setLabel
                );
            }
        }
        sources.add(copy);
        return copy;
    }

    public ImportLibrary addSource(IAggregatedDataSource source,
                                   boolean overwrite)
    {
        _addSource(source,overwrite);

        return this;
    }

    public ImportLibrary removeSources(Stream<IAggregatedDataSource> sources)
    {
        sources.forEach(this::removeSource);
        return this;
    }

    /**
     * Queries linked to the source go first, then every matching source. Both are matched by
     * rendezvous, so several entries may be removed.
     */
    public ImportLibrary removeSource(IAggregatedDataSource source)
    {
        queries.removeAll(queries.stream().filter(q->q.getSource().shouldRendezvousWith(source))
                              .collect(Collectors.toList()));
        sources.removeAll(sources.stream().filter(source::shouldRendezvousWith)
                              .collect(Collectors.toList()));
        return this;
    }

    public ImportLibrary removeQueries(Stream<QImportQueryConfiguration> queries)
    {
        queries.forEach(this::removeQuery);
        return this;
    }

    public ImportLibrary removeQuery(QImportQueryConfiguration query)
    {
        String name=query.getName();
        // Matches by name, not identity, so a held query with the same name is removed even if it
        // is a different object.
        queries.removeIf(q->name.equals(q.getName()));
        return this;
    }

    public List<IAggregatedDataSource> getSources()
    {
        // A read-only view that still reflects later changes, until a load replaces the list.
        return Collections.unmodifiableList(sources);
    }

    public List<QImportQueryConfiguration> getQueries()
    {
        return Collections.unmodifiableList(queries);
    }

    /**
     * On any IOException or RuntimeException, a partly written file is deleted before the error is
     * rethrown.
     */
    public void saveToFile(File file)
        throws IOException
    {
        try
        {
            try(OutputStream stream=new FileOutputStream(file))
            {
                writeToStream(stream);
            }
        }
        catch(IOException | RuntimeException e)
        {
            if(file.exists())
            {
                file.delete();
            }

            throw e;
        }
    }

    public void writeToStream(OutputStream stream)
        throws IOException
    {
        try
        {
            // The XML text is encoded as UTF-8 and then encrypted on its way to the stream.
            // Closing the writer closes the encrypting stream and the given stream.
            try(
                Writer writer=new OutputStreamWriter(SecurityUtils.encryptStream(
                                                         stream,
                                                         LIBRARY_KEY_TYPE,
                                                         SecurityAlgorithm.AES_ECB),
                                                     "UTF-8"))
            {
                // The library is written under the root element "library".
                XMLWriter.writeOutput(this,writer, "library");
            }
        }
        catch(GeneralSecurityException | XMLException e)
        {
            // Security and XML failures are turned into IOException, so callers handle only one
            // checked type.
            throw new IOException(e);
        }
    }

    public static ImportLibrary readFromFile(File file)
        throws IOException
    {
        // A new library is filled from the file. A missing or unreadable file raises the
        // IOException from FileInputStream.
        ImportLibrary library=new ImportLibrary();

        try(InputStream stream=new FileInputStream(file))
        {
            library.readFromStream(stream);
        }

        return library;
    }

    protected void readFromStream(InputStream stream)
        throws IOException
    {
        try
        {
            try(
                Reader reader = new InputStreamReader(
                    SecurityUtils.decryptStream(
                        stream,
                        LIBRARY_KEY_TYPE,
                        false),
                    "UTF-8"))
            {
               // The XML is read into this instance, which replaces both lists through
               // setXMLTagValue.
               CurrentSession.performInsecurelyOutsideTransaction(
                   (VoidOperation)()->
                   XMLReader.readInput(
                       this,
                       reader));
            }
        }
        catch(GeneralSecurityException | XMLException e)
        {
            throw new IOException(e);
        }
    }

    /**
     * Sources are read back polymorphically through the data-source registry, while queries are
     * always restored as ImportQueryConfiguration.
     */
    private static final XMLTag SOURCES_TAG=XMLTagFactory.createListTag(
        "sources",
        XMLTagFactory.createObjectTag(
            "source",
            IAggregatedDataSource.cRegistry,
            true),
        ArrayList.class
    );
    private static final XMLTag QUERIES_TAG=XMLTagFactory.createListTag(
        "queries",
        XMLTagFactory.createObjectTag(
            "query",
            ImportQueryConfiguration.class,
            false),
        ArrayList.class);

    @Override
    public List<XMLTag> getXMLTags()
    {
        List<XMLTag> tags=new ArrayList<>();
        tags.add(SOURCES_TAG);
        tags.add(QUERIES_TAG);
        return tags;
    }

    @Override
    public Object getXMLTagValue(XMLTag tag)
        throws InvalidTagException
    {
        if(tag==SOURCES_TAG)
        {
            return sources;
        }
        else if(tag==QUERIES_TAG)
        {
            return queries;
        }
        else
        {
            throw new InvalidTagException(this, tag);
        }
    }

    @Override
    public void setXMLTagValue(XMLTag tag,
                               Object value)
        throws InvalidTagException
    {
        if(tag==SOURCES_TAG)
        {
            // The restored list becomes the library's own list, and later additions go into it.
            sources=(List<IAggregatedDataSource>) ObjectUtilities.cast(value);
        }
        else if(tag==QUERIES_TAG)
        {
            queries=(List<QImportQueryConfiguration>) ObjectUtilities.cast(value);
        }
        else
        {
            throw new InvalidTagException(this, tag);
        }
    }
}
