package unnamed;

/** Ranking screen that formats and scrolls score/rank lines for top results. */
public final class RankingScreen {
  private final int[] stageLabelIds;
  private final int topOffset;
  private String title;
  private ScrollableList list;
  private StringBuffer itemBuilder;
  private StringBuffer valueBuilder;

  /** Creates a ranking screen with the given top offset. */
  public RankingScreen(final int topOffset) {
    // These are the stage label ids handed to setLabelIds in show. Its stage argument picks
    // among these eight.
    this.stageLabelIds = new int[] {145, 146, 147, 148, 149, 150, 151, 152};
    this.topOffset = topOffset;
    this.itemBuilder = new StringBuffer();
    this.valueBuilder = new StringBuffer();
  }

  /**
   * Shows a simple list of named ranking entries and values.
   *
   * @param crafts craft indexes in rank order
   * @param count number of entries
   * @param title the list title
   * @param footer label shown in the bottom bar
   */
  public final void showRanking(
      final int[] crafts,
      final int count,
      final String title,
      final String footer)
  {
    this.title = title;
    // The height leaves one fontHeight line below the list for the bottom bar label.
    this.list = new ScrollableList(0, this.topOffset, Screen.getScreenWidth(), Screen.getScreenHeight() - this.topOffset - GameContext.fontHeight, true);
    // An empty first row sits above the ranked rows.
    this.list.addItem(UiElement.createSwitch("", "", 1, -1));
    // finalPoints is used when race is 0 and the last played stage had more than 3 races;
    // otherwise racePoints is used. Either table needs at least count entries.
    int[] points = SaveData.race == 0 && SaveData.stage > 0 && Arena.stageRaces[SaveData.stage - 1] > 3 ? GameTables.finalPoints : GameTables.racePoints;

    for(int i = 0; i < count; ++i) {
      // crafts needs at least count entries. Row text is the 1-based rank, e.g. "1. ", followed by
      // string 68 + crafts[i].
      this.itemBuilder.delete(0, this.itemBuilder.length()).append(i + 1).append(". ").append(StringTable.getString(68 + crafts[i]));
      this.valueBuilder.delete(0, this.valueBuilder.length());
      this.valueBuilder.append(points[i]);
      if(i < 3) {
        // Only the top three entries also show a prize label.
        this.valueBuilder.append('/').append(GameTables.prizeLabels[i]);
      }

      this.list.addItem(UiElement.createSwitch(this.itemBuilder.toString(), this.valueBuilder.toString(), 1, -1));
    }

    this.list.setLabels(new String[]{footer}, 0, 1);
    this.list.layoutCompact();
  }

  /**
   * Builds the ranking list elements based on score data.
   *
   * @param scores source score values
   * @param startIndex row in the score table
   * @param entryCount number of entries to render
   * @param title row heading text
   * @param showValues true to show the value column
   * @param resolved true when scores already holds entry indexes in rank order
   */
  private final void buildItems(
      final int[] scores,
      final int startIndex,
      final int entryCount,
      final String title,
      final boolean showValues,
      final boolean resolved)
  {
    this.title = title;
    this.list = new ScrollableList(0, this.topOffset, Screen.getScreenWidth(), Screen.getScreenHeight() - this.topOffset - GameContext.fontHeight, true);
    int bestScore = 0;
    int[] taken = new int[entryCount];
    this.list.addItem(UiElement.createSwitch("", "", 1, -1));
    // Rows are listed when startIndex is below stage, or equal to it with race nonzero,
    // or 7 and up. Otherwise a single placeholder string replaces them.
    if(!((startIndex == SaveData.stage && SaveData.race == 0) || startIndex > SaveData.stage) || startIndex >= 7) {
      int[] points = SaveData.race == 0 && SaveData.stage > 0 && Arena.stageRaces[SaveData.stage - 1] > 3 ? GameTables.finalPoints : GameTables.racePoints;
      // Offset of the row in the flat table. For example, startIndex 2 with maxCrafts 8 gives 16.
      int base = startIndex * GameTables.maxCrafts;

      for(int i = 0; i < entryCount; ++i) {
        int col;
        if(!resolved) {
          // Pick the highest score in the row that has not been listed yet.
          bestScore = -1;
          col = 0;

          // Only the first entryCount columns are scanned. Strict greater-than keeps the lowest
          // column on ties, so the row {5, 9, 5} lists columns 1, 0, 2. If no untaken column
          // scores above -1, col stays 0.
          for(int j = 0; j < entryCount; ++j) {
            if(scores[base + j] > bestScore) {
              boolean isNew = true;

              for(int k = 0; k < i; ++k) {
                if(taken[k] == j) {
                  isNew = false;
                }
              }

              if(isNew) {
                bestScore = scores[base + j];
                col = j;
              }
            }
          }

          // taken holds the columns already listed so later passes skip them.
          taken[i] = col;
        } else {
          // When resolved, scores holds column indexes in rank order and base is not used.
          col = scores[i];
        }

        this.itemBuilder.delete(0, this.itemBuilder.length()).append(i + 1).append(". ").append(StringTable.getString(68 + col));
        this.valueBuilder.delete(0, this.valueBuilder.length());
        if(showValues) {
          // Resolved rows show the table value for their rank; the others show the raw score of
          // the picked column.
          this.valueBuilder.append(resolved ? points[i] : scores[base + col]);
          if(resolved && i < 3) {
            // Only the top three entries also show a prize label.
            this.valueBuilder.append('/').append(GameTables.prizeLabels[i]);
          }
        }

        this.list.addItem(UiElement.createSwitch(this.itemBuilder.toString(), this.valueBuilder.toString(), 1, -1));
      }

    } else {
      this.list.addItem(UiElement.createWrapped(StringTable.getString(212), 1, -1));
    }
  }

  /**
   * Builds the list and applies the bottom bar labels.
   *
   * @param scores source score values
   * @param startIndex row in the score table
   * @param entryCount number of entries to render
   * @param title row heading text
   * @param stage index of the stage name shown in the bottom bar
   * @param showValues true to show the value column
   * @param resolved true when scores already holds entry indexes in rank order
   */
  public final void show(
      final int[] scores,
      final int startIndex,
      final int entryCount,
      final String title,
      final int stage,
      final boolean showValues,
      final boolean resolved)
  {
    this.buildItems(scores, startIndex, entryCount, title, showValues, resolved);
    // stage picks which of stageLabelIds the bottom bar shows.
    this.list.setLabelIds(this.stageLabelIds, stage, 1);
    this.list.layoutCompact();
  }

  /**
   * Forwards to the list's scroll update.
   *
   * @param delta elapsed milliseconds, passed to the list
   */
  public final void update(final int delta) {
    if(this.list != null) {
      this.list.updateScroll(delta);
    }
  }

  /**
   * Renders the ranking title and list.
   *
   * @param canvas graphics context used to draw
   */
  public final void paint(final Painter canvas) {
    canvas.setFont(0);
    canvas.drawString(this.title, 0, this.topOffset, 36);
    // show or showRanking must run first; otherwise list is null here.
    this.list.draw(canvas);
  }
}
