/*
 * Each item test fills a MemoryContext input item from name=value strings and runs one operation
 * on it. It then inspects the items that operation pushed, or the file it wrote into JUnit's
 * temporary directory. Repeated names become repeated attributes, which the JSON writer renders as
 * arrays. The JSON tests read a document row by row through a handler and build output from slash
 * paths with typed values.
 */
package SolriDor;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.ObjectMapper;

import belvomex.MemoryContext;
import belvomex.MemoryItem;
import belvomex.RSBException;
import belvomex.RSBItem;

/** The item jobs (file writer, copy, batch) and the JSON rules the remote jobs rest on. */
class ItemOperationsTest {
    @TempDir
    Path dir;

    /**
     * Each string is split at its first =, so a value may itself contain =, but every string must
     * contain one.
     */
    static MemoryContext context(String... inputs) throws RSBException {
        MemoryItem input = new MemoryItem();
        for (String s : inputs)
            input.appendAttr(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
        return new MemoryContext(input);
    }

    String write(String... inputs) throws Exception {
        MemoryContext ctx = context(inputs);
        new RsbItemFileWriter().exec(ctx);
        // The writer pushes an item whose file attribute names the file it wrote, and that file is
        // read back whole.
        return Files.readString(Path.of(ctx.getPushedItems().get(0).getAttr("file")));
    }

    @Test
    void fileWriterFormats() throws Exception {
        String f = dir.resolve("i").toString();
        // The default output is XML with & escaped as &amp;. JSON keeps input order, including the
        // file and format attributes, and turns the repeated b into an array. Backslashes in
        // Windows paths are doubled to match JSON escaping.
        assertTrue(write("file=" + f + 1, "a=1 & 2", "b=x", "b=y").contains("<attr name=\"a\">1 &amp; 2</attr>"));
        assertEquals("{\"file\":\"" + (f + 2).replace("\\", "\\\\") + "\",\"format\":\"JSON\",\"a\":\"1\",\"b\":[\"x\",\"y\"]}",
            write("file=" + f + 2, "format=JSON", "a=1", "b=x", "b=y"));
        // ATOM maps the atom: and rss: attributes to title and content, and still writes empty
        // category and link elements.
        assertTrue(write("file=" + f + 3, "format=ATOM", "atom:title=Hi", "rss:description=Body")
            .contains("<title>Hi</title><content>Body</content><category></category><link></link>"));
        // prefix=a limits the output to attributes starting with a, so b is left out, and the
        // format value matches without regard to case.
        assertTrue(write("file=" + f + 4, "format=json", "prefix=a", "a=1", "b=2").endsWith("{\"a\":\"1\"}"));
        // overwrite=false refuses the file already written by the first call.
        assertEquals("The file name cannot be null.", assertThrows(RSBException.class, () -> write("a=1")).getMessage());
        assertEquals("File exists and overwrite is set to false.",
            assertThrows(RSBException.class, () -> write("file=" + f + 1, "overwrite=false")).getMessage());
    }

    @Test
    void copyEchoesTheInput() throws Exception {
        MemoryContext ctx = context("a=1", "b=2", "b=3");
        new ItemCopyOperation().exec(ctx);
        // The copy lists every attribute in input order, one name=value per line, and is a
        // separate object from the input.
        assertEquals("a=1\nb=2\nb=3\n", ctx.getPushedItems().get(0).toString());
        assertNotSame(ctx.getInputItem(), ctx.getPushedItems().get(0));
    }

    @Test
    void batchSendsTheBaseColumnsWithEachExtraSet() throws Exception {
        // Each addColumns call sends the base columns plus only that call's extra columns, never
        // the extras from earlier calls.
        List<List> seen = new ArrayList<List>();
        Column c1 = new Column("c1"), c2 = new Column("c2"), c3 = new Column("c3");
        ItemBatch batch = new ItemBatch(new ItemWriter() {
            public void setColumns(List columns) { seen.add(columns); }
            public void addItem(RSBItem item) { }
            public void flush() { }
            public void addAll(Vector items) { }
        }, new Column[] {c1});
        batch.addColumns(new Column[] {c2});
        batch.addColumns(new Column[] {c3});
        assertEquals(List.of(List.of(c1, c2), List.of(c1, c3)), seen);
    }

    @Test
    void jsonRowsPathsAndBuilding() throws Exception {
        MemoryContext ctx = context();
        JsonReader reader = new JsonReader(ctx);
        List<String> ids = new ArrayList<String>();
        // The handler runs once per entry under the row path and then clears its output item. The
        // rows the reader keeps are still intact afterwards: nested objects are flattened with
        // underscores, and arrays become repeated attributes.
        reader.setHandler(c -> { ids.add(c.getOutputItem().getAttr("id")); c.getOutputItem().clearAttrs("*"); });
        reader.setNextTokenPath("/json/next_marker");
        reader.load("{\"entries\":[{\"id\":\"1\",\"file_version\":{\"sha1\":\"ab\"},\"tags\":[\"x\",\"y\"]},{\"id\":\"2\"}],"
            + "\"next_marker\":\"m2\"}", "/json/entries/");
        assertEquals(List.of("1", "2"), ids);
        assertEquals("m2", reader.getNextToken());
        assertEquals("ab", reader.getItems().get(0).getAttr("file_version_sha1"), "rows are kept as read");
        assertEquals(2, reader.getItems().get(0).getAttrCount("tags"));
        // first returns the value at the first path that matches. The * step walks array elements
        // and skips any element that lacks the field.
        assertEquals("second", JsonReader.first(new ObjectMapper().readTree(
            "{\"context_info\":{\"errors\":[{\"x\":1},{\"message\":\"second\"}]}}"), new String[] {"/json/message", "/json/context_info/errors/*/message"}));

        JsonWriter w = new JsonWriter();
        w.add("/json/name", "\u00e4\"", JsonType.STRING).add("/json/parent/id", "0", JsonType.STRING)
            .add("/json/mute", "true", JsonType.BOOLEAN).add("/json/parent/raw", "[1]", JsonType.STRING_RAW);
        assertEquals("{\"name\":\"\\u00E4\\\"\",\"parent\":{\"id\":\"0\",\"raw\":[1]},\"mute\":true}", w.toString());
    }
}
