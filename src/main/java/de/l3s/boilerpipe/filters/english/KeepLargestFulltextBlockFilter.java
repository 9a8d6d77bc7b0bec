package de.l3s.boilerpipe.filters.english;

import de.l3s.boilerpipe.BoilerpipeFilter;
import de.l3s.boilerpipe.BoilerpipeProcessingException;
import de.l3s.boilerpipe.document.TextBlock;
import de.l3s.boilerpipe.document.TextDocument;

import java.util.List;

/**
 * Keeps the largest TextBlock only (by the number of words). In case of
 * more than one block with the same number of words, the first block
 * is chosen.
 * 
 */
public final class KeepLargestFulltextBlockFilter extends HeuristicFilterBase
implements BoilerpipeFilter {
	public static final KeepLargestFulltextBlockFilter INSTANCE = new KeepLargestFulltextBlockFilter();

	@Override
	public boolean process(TextDocument doc)
	throws BoilerpipeProcessingException {
		boolean changes = false;
		List<TextBlock> textBlocks = doc.getTextBlocks();
		// With fewer than two blocks the document is left unchanged and false is returned.
		if (textBlocks.size() >= 2) {
			int n = 0;
			int maxNumWords = -1;
			TextBlock largestBlock = null;
			for (TextBlock tb : textBlocks) {
				if(tb.isContent()) {
					int nw = getNumFullTextWords(tb);
					// Strict comparison keeps the first block on ties. Starting at -1 lets a
					// zero-word content block still win.
					if(nw > maxNumWords) {
						maxNumWords = nw;
						largestBlock = tb;
					}
					n++;
				}
			}
			// If no block is content, nothing is changed.
			if (largestBlock != null) {
				for (TextBlock tb : textBlocks) {
					// Every other block gets the label, including blocks that were not content
					// before.
					if (tb != largestBlock) {
						tb.setIsContent(false);
						tb.addLabel("de.l3s.boilerpipe/MIGHT_BE_CONTENT");
					} else{
						tb.setIsContent(true);
					}
				}
				changes = true;
			}
		}
		return changes;
	}
}
