/*
 * Runs one level of an order-filling game: binary resources fill the level, style, combo and item
 * tables, and each stage node receives an order, which is three typed item slots plus a stage
 * image, assigned from a style queue. The player moves item cards from a rack into order slots.
 * Served orders are scored piece by piece against the style's weighted attributes, then set
 * bonuses, doubled points and streaks are applied. The mode field drives a state machine through
 * transition() (play, results, finish, intro, help, stage-pick menus, style menu), and onCommand
 * routes UI events by the source node's kind byte. pendingNode and pendingOwner track the one card
 * being tried on, and slots/orderedSlots hold the orders chosen for serving.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Every button, card and dialog this class builds reports back to it through onCommand, which
 * branches on the source node's kind and on mode.
 */
public class TowerGameScreen implements NodeListener {
    GameEngine engine;
    Node gamePanel;
    Node playLayer;
    /**
     * Index into slotsNode's children; currentSlot() wraps it into range before use.
     */
    int slotCursor;
    Node rack;
    Node chosenHolder;
    Node boardNode;
    Node powerUpBar;
    Node powerUpButton;
    Node powerUpCountLabel;
    /**
     * Parent of the stage nodes; each stage carries a "stage" attribute, a kind-24 label holding a
     * kind-5 text node, and, while it has work, a kind-11 order.
     */
    Node slotsNode;
    Node timeLabel;
    Node resultPanel;
    Node scorePanel;
    Node popupLayer;
    /**
     * One child per stage index, looked up by a stage's "stage" attribute in updateStageButton.
     */
    Node slotButtons;
    Node remainingLabel;
    Node streakLabel;
    private Node introLayer;
    private Node menuLayer;
    Node doublePointsLabel;
    Node rushLabel;
    Node tappedNode;
    private int currentSlotIndex;
    /**
     * State of the screen as used by transition(): 1 play, 2 results, 3 finished, 4 intro pages, 5
     * help box, 6 and 7 stage-pick menus, 8 style menu.
     */
    int mode;
    int step;
    int loadStep;
    /**
     * Extra points for serving several orders in one round, set in transition(2) and paid out in
     * result step 7.
     */
    private short groupBonus;
    /**
     * Internal points; stored and reported as score / 10, and compared to rank thresholds times
     * 10.
     */
    int score;
    int displayedScore;
    /**
     * Milliseconds; showNextResult adds the time bonus and caps the sum at maxTime.
     */
    int timeLeft;
    /**
     * Milliseconds left of doubled points; while positive, result step 8 adds the round's points a
     * second time.
     */
    int doublePointsTimer;
    int rushTimer;
    private int introIndex;
    int stageTop;
    /**
     * Orders picked for the current result round; showNextResult consumes them front to back and
     * each is nulled once scored.
     */
    private Node[] slots;
    /**
     * Per kind-23 stage, in child order, the order node if all three slots are filled, else null;
     * rebuilt by markSlots.
     */
    private Node[] orderedSlots;
    /**
     * Index 0 stays unused at -10; entries 1 to 3 hold rate() results for the three slots, where
     * -1 means empty and -2 wrong style.
     */
    private int[] slotScores;
    private StringBuffer[] slotTexts;
    private int roundPoints;
    public Node[] focusGroups;
    int focusIndex;
    /**
     * Indexed by style id: the attribute ids a style rewards, their weights, and example item ids
     * for the intro page.
     */
    private short[][] styleAttributes;
    private byte[][] attributeWeights;
    private short[][] styleExamples;
    /**
     * Style of the running streak, or -1 when there is none.
     */
    private int lastStyle;
    private int streak;
    /**
     * Set when any slot of the order being scored is empty; it zeroes that order's points and
     * breaks the streak.
     */
    private boolean hasEmptySlot;
    String levelName;
    public static int hudPad;
    /**
     * Card currently tried on inside an order slot, together with the rack holder it came from
     * (disabled meanwhile).
     */
    Node pendingNode;
    Node pendingOwner;
    /**
     * Each combo is a list of attribute ids; comboScores holds the points for the combo at the
     * same index.
     */
    private short[][] combos;
    private short[] comboScores;
    int levelDuration;
    private int maxTime;
    private int timeBonus;
    /**
     * Points per star, stored already multiplied by 10 so they compare directly with roundPoints.
     */
    private short[] starThresholds;
    private short[] rankThresholds;
    byte[] startPowerUps;
    /**
     * Power-up type granted by each style-queue entry, or -1 for none or already granted.
     */
    private byte[] orderRewards;
    /**
     * Seconds, per queue entry; fillSlots converts them into the doublePointsTimer and rushTimer
     * milliseconds.
     */
    private byte[] doublePointsTimes;
    private byte[] rushTimes;
    /**
     * Style id of each order in the level, served in sequence; nextStyleIndex marks the first one
     * not yet assigned to a stage.
     */
    private short[] styleQueue;
    /**
     * Bit 0x10 means a double-points time follows in the data, 0x20 a rush time, and 0x4 that the
     * style gets an intro page.
     */
    private byte[] styleFlags;
    byte rackCapacity;
    private short[] itemIds;
    private byte[] itemFlags;
    /**
     * For item types 0 to 3, the ids still available to draw, with -1 for drawn entries; null for
     * a type with no items.
     */
    private short[][] itemPools;
    byte[] itemTypes;
    short[] introStyles;
    private short[] distinctStyles;
    /**
     * Next unassigned position in styleQueue.
     */
    private short nextStyleIndex;
    private int savedSlotCursor;
    private int editSlotIndex;
    byte rank;

    /**
     * Because mode starts at 1, a call to transition(1) before any other mode only repaints and
     * returns, since transition ignores a switch to the mode already active.
     */
    TowerGameScreen(GameEngine engine, String levelName) {
        this.slotCursor = 0;
        this.introIndex = -1;
        this.slots = new Node[3];
        this.orderedSlots = new Node[3];
        this.slotScores = new int[4];
        this.slotTexts = new StringBuffer[4];
        this.roundPoints = 0;
        this.focusIndex = 0;
        this.lastStyle = -1;
        this.streak = 0;
        this.pendingNode = null;
        this.pendingOwner = null;
        this.rank = 0;
        this.engine = engine;
        this.loadStep = 0;
        this.mode = 1;
        this.levelName = levelName;
        this.stageTop = 140;
    }

    /**
     * Builds an empty rack holder wired to this screen through its SlotController and attaches it
     * to owner.
     */
    private Node buildRackHolder(Node owner) {
        Node slotNode = new Node((byte)10);
        SlotController controller = new SlotController();
        slotNode.addComponent(controller);
        slotNode.addComponent(new BlinkEffect());
        controller.screen = this;
        owner.addChild(slotNode, false, null);
        return slotNode;
    }

    /**
     * Builds a kind-12 card whose ItemData reports to this screen; withPreview adds a tappable
     * kind-28 sprite node, and a kind-29 icon is always added.
     */
    private Node buildCard(StageInfo stageInfo, boolean withPreview) {
        int typeOf = StageInfo.typeOf(stageInfo.id);
        Node card;
        (card = new Node((byte)12)).setSelected(true);
        ItemData itemData = new ItemData(typeOf, stageInfo.id);
        itemData.listener = this;
        card.addComponent(itemData);
        if (withPreview) {
            Node preview;
            (preview = new Node((byte)28)).setSelected(true);
            int anchor = 3;
            // Screens below 800 px tall use anchor 17 with no vertical shift; taller ones use
            // anchor 3 and move the preview down by hudPad.
            if (GameCanvas.height < 800) {
                anchor = 17;
            } else {
                preview.setY(hudPad);
            }
            Sprite sprite;
            (sprite = new Sprite(stageInfo.id, 0, anchor)).setState(4096);
            sprite.cropToBox();
            // The tap area starts hudPad above the sprite on tall screens and at its origin on
            // short ones.
            int top = -hudPad;
            if (GameCanvas.height < 800) {
                top = 0;
            }
            // The tap box is centred horizontally on the sprite: on a 480-wide, 640-tall screen it
            // starts at x -48, is 96 wide and 320 tall.
            sprite.setOwner(this).setTapArea(-GameCanvas.width / 10, top, GameCanvas.width / 5, GameCanvas.height / 2);
            preview.addComponent(sprite);
            card.addChild(preview, false, null);
        }
        Node icon;
        (icon = new Node((byte)29)).setSelected(true);
        icon.addComponent(new Sprite(stageInfo.id, 0, 20));
        card.addChild(icon, false, null);
        return card;
    }

    /**
     * Enabling owner after adding makes a holder that was disabled while its card was out usable
     * again.
     */
    private static void attachNode(Node owner, Node child) {
        owner.addChild(child, false, null);
        owner.setEnabled(true);
    }

    /**
     * Builds an order: background sprite, slot nodes of kinds 18, 19 and 20, and a kind-15 row
     * with a kind-16 back and a kind-17 stage sprite; slots 18 and 19 carry their own sprites,
     * which placeItem hides while filled.
     */
    private Node buildOrder(short stageImage) {
        Node order;
        (order = new Node((byte)11)).addComponent(new Sprite((short)6, 0, 20).setOwner(this));
        Node itemsRow = new Node((byte)15);
        Node itemsBack = new Node((byte)16);
        itemsRow.addChild(itemsBack, false, null);
        Node stage;
        (stage = new Node((byte)17)).addComponent(new Sprite(stageImage, 0, 20));
        itemsRow.addChild(stage, false, null);
        Node thirdSlot = new Node((byte)20);
        Node secondSlot;
        (secondSlot = new Node((byte)19)).addComponent(new Sprite((short)281, 0, 20));
        Node firstSlot;
        (firstSlot = new Node((byte)18)).addComponent(new Sprite((short)282, 0, 20));
        // Slots are added in the order 18, 20, 19; sortSlots later re-adds them by item layer.
        order.addChild(firstSlot, false, null);
        order.addChild(thirdSlot, false, null);
        order.addChild(secondSlot, false, null);
        order.addChild(itemsRow, false, null);
        return order;
    }

    /**
     * Makes up to three passes, each giving the first stage without an order the next style from
     * the queue, then refreshes every stage and returns true when no order is left anywhere.
     */
    final boolean fillSlots(boolean advance) {
        for (int round = 0; round < 3; round++) {
            Node[] children = this.slotsNode.children();
            Node freeStage = null;
            for (int j = 0; j < children.length; j++) {
                if (children[j].findChild((byte)11) == null) {
                    freeStage = children[j];
                    break;
                }
            }
            if (freeStage != null) {
                short orderIndex;
                // Once the queue is used up, orderIndex stays -1 and the free stage stays empty.
                if (this.nextStyleIndex >= this.styleQueue.length) {
                    orderIndex = -1;
                } else {
                    orderIndex = this.nextStyleIndex++;
                }
                if (orderIndex >= 0) {
                    short styleId = this.styleQueue[orderIndex];
                    // Style names live at string id style + 59.
                    String styleName = GameEngine.getString(styleId + 59);
                    short id = (short)Attributes.getAttr(freeStage, "stage", -1);
                    Node buttonRow;
                    // The order stores its queue position as "styleId", not the style id itself,
                    // so lookups go through styleQueue and per-entry rewards and timers stay
                    // reachable.
                    Attributes.setAttr(buttonRow = this.buildOrder(stageImage(id)), "styleId", orderIndex);
                    Attributes.setAttr(buttonRow, "stage", id);
                    buttonRow.setOffset(0, 71);
                    freeStage.addChild(buttonRow, false, null);
                    setLabelText(freeStage.findChild((byte)24).findChild((byte)5), styleName);
                    this.updateStageButton(freeStage, false);
                    Node rewardNode;
                    // The reward icon image is 286 plus the reward type, the same image addPowerUp
                    // uses for that power-up.
                    if ((rewardNode = freeStage.findChild((byte)30)) != null) {
                        rewardNode.clear();
                        if (this.orderRewards[orderIndex] >= 0) {
                            Node iconNode = buildIcon((short)(286 + this.orderRewards[orderIndex]), 0, 0, 20, 0);
                            rewardNode.addChild(iconNode, false, null);
                        }
                    }
                    // Stored seconds become milliseconds, e.g. 5 gives 5000; a new value replaces
                    // any timer still running.
                    if (this.doublePointsTimes[orderIndex] > 0) {
                        this.doublePointsTimer = this.doublePointsTimes[orderIndex] * 1000;
                    }
                    if (this.rushTimes[orderIndex] > 0) {
                        this.rushTimer = this.rushTimes[orderIndex] * 1000;
                    }
                }
            }
        }
        // Second pass: every stage stops blinking; stages with an order get their button refreshed
        // and are counted, the rest are disabled along with their button.
        int waiting = 0;
        Node[] stages = this.slotsNode.children();
        for (int j = 0; j < stages.length; j++) {
            if (BlinkEffect.of(stages[j].findChild((byte)24)) != null) {
                BlinkEffect.of(stages[j].findChild((byte)24)).setState(2);
            }
            if (stages[j].findChild((byte)11) != null) {
                this.fillSlot(stages[j]);
                waiting++;
            } else {
                this.updateStageButton(stages[j], false);
                this.slotButtons.children()[j].setActive(false);
                stages[j].setEnabled(false);
                stages[j].setActive(false);
            }
        }
        // Remaining orders are those on stages plus those still queued: 2 waiting, a queue of 10
        // and nextStyleIndex 7 show 5.
        setLabelText(this.remainingLabel, new StringBuffer().append("").append(waiting + this.styleQueue.length - this.nextStyleIndex).toString());
        // True tells the caller the level is out of orders; transition(1) then switches to the
        // finish mode.
        if (waiting == 0) {
            return true;
        }
        // moveSlot steps the cursor until it lands on an enabled stage.
        if (advance) {
            this.moveSlot(true);
        }
        return false;
    }

    /**
     * A negative index picks a stage at random through Random.range(0, 3); index 1 and 2 have
     * their own images and every other value uses the default.
     */
    private static short stageImage(int stageIndex) {
        if (stageIndex < 0) {
            stageIndex = Random.range(0, 3);
        }
        switch (stageIndex) {
            case 1:
                return 268;
            case 2:
                return 267;
            default:
                return 269;
        }
    }

    /**
     * Centres image 279 in the space below the header image 24 plus stageTop, but never above that
     * line: with stageTop 140, header 60, screen 640 and image 100, top is 200 and y is 200 + 220
     * - 50 = 370.
     */
    public final int getTop() {
        int top = Resources.getImageHeight((short)24) + this.stageTop;
        int y;
        if ((y = top + (GameCanvas.height - top) / 2 - Resources.getImageHeight((short)279) / 2) < top) {
            y = top;
        }
        return y;
    }

    /**
     * Walks stages from the first until it meets one that is an ancestor of currentNode, then
     * steps forward, or backward when reverse, to the next enabled stage and returns its order, or
     * null at the end; currentNode must sit inside one of the stages.
     */
    final Node findNextSlot(boolean reverse, Node currentNode) {
        Node stage = this.slotsNode.firstChild;
        Node next = null;
        while (true) {
            boolean holds = false;
            for (Node node = currentNode.parent; node != null; node = node.parent) {
                if (node == stage) {
                    holds = true;
                    break;
                }
            }
            if (holds) {
                do {
                    if (reverse) {
                        stage = this.slotsNode.previous(stage);
                    } else {
                        stage = stage.nextNode;
                    }
                    if (stage != null && stage.hasFlag(Node.ENABLED)) {
                        next = stage;
                        break;
                    }
                } while (stage != null);
                if (next != null) {
                    return next.findChild((byte)11);
                }
                return null;
            }
            stage = stage.nextNode;
        }
    }

    final Node findSlotFor(Node node) {
        while (true) {
            byte typeOf = 0;
            ItemData itemData;
            if (node != null && (itemData = (ItemData)node.getComponent((byte)12)) != null) {
                typeOf = itemData.getType();
            }
            Node[] children = this.slotsNode.children();
            Node found = null;
            int[] priority;
            // With three or more stages the middle one is tried first (1, 0, 2); with fewer, plain
            // order (0, 1).
            if (children.length > 2) {
                priority = new int[]{1, 0, 2};
            } else {
                priority = new int[]{0, 1};
            }
            int index = 0;
            while (true) {
                if (index < children.length) {
                    int stage;
                    // Priority entries past the child count, null stages and disabled stages are
                    // skipped.
                    if ((stage = priority[index]) >= children.length || children[stage] == null || !children[stage].hasFlag(Node.ENABLED)) {
                        index++;
                        continue;
                    }
                    // An untyped or absent item takes the first enabled stage in priority order.
                    if (typeOf <= 0) {
                        found = children[stage];
                    } else {
                        // skip orders whose slot for this item type is already taken
                        if (children[stage].findChild((byte)11).findChild(slotToIndex(typeOf)).findChild((byte)12) != null) {
                            index++;
                            continue;
                        }
                        found = children[stage];
                    }
                }
                if (found != null) {
                    return found.findChild((byte)11);
                }
                // If every enabled stage already has this type's slot filled, the search repeats
                // with node null, which takes the first enabled stage regardless of type.
                if (typeOf > 0) {
                    node = null;
                    break;
                }
                return null;
            }
        }
    }

    /**
     * Sets the stage's button to image 11 and enabled when enable is true, or to image 12 and
     * disabled otherwise, then enables the button list only if at least one button is enabled.
     */
    final void updateStageButton(Node node, boolean enable) {
        int stage = Attributes.getAttr(node, "stage", -1);
        Node[] children;
        Node frame;
        if ((frame = (children = this.slotButtons.children())[stage]) != null) {
            int state = 11;
            if (!enable) {
                state = 12;
            }
            frame.setEnabled(enable);
            frame.setActive(true);
            setButtonImages(frame, new short[]{(short)state, (short)state, (short)state});
        }
        // The list scrolls back to its start on every refresh.
        ListLayout.of(this.slotButtons).scrollToStart();
        this.slotButtons.setEnabled(false);
        for (int i = 0; i < children.length; i++) {
            if (children[i].hasFlag(Node.ENABLED)) {
                this.slotButtons.setEnabled(true);
            }
        }
    }

    /**
     * Only kind-23 children are counted, so at most three of them may exist to fit orderedSlots.
     */
    private void markSlots() {
        Node[] children = this.slotsNode.children();
        int n = 0;
        for (int i = 0; i < children.length; i++) {
            if (children[i].kind == 23) {
                if (isFullSlot(children[i])) {
                    this.orderedSlots[n++] = children[i].findChild((byte) 11);
                } else {
                    this.orderedSlots[n++] = null;
                }
            }
        }
    }

    /**
     * True only when the order exists and all three slot nodes have a first child, i.e. a card.
     */
    private static boolean isFullSlot(Node node) {
        Node order;
        if ((order = node.findChild((byte)11)) != null) {
            if (order.findChild((byte)19).firstChild != null && order.findChild((byte)18).firstChild != null && order.findChild((byte)20).firstChild != null) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Enables the stage's serve button exactly when its order is full, then rebuilds orderedSlots.
     */
    private void fillSlot(Node node) {
        if (isFullSlot(node)) {
            this.updateStageButton(node, true);
        } else {
            this.updateStageButton(node, false);
        }
        this.markSlots();
    }

    /**
     * Wraps the cursor before reading: past the end goes to 0, below 0 goes to the last stage, so
     * with 3 stages -1 becomes 2.
     */
    private Node currentSlot() {
        Node[] children = this.slotsNode.children();
        if (this.slotCursor >= children.length) {
            this.slotCursor = 0;
        }
        if (this.slotCursor < 0) {
            this.slotCursor = children.length - 1;
        }
        return children[this.slotCursor];
    }

    /**
     * At least one stage must be enabled, or this loop does not end.
     */
    final void moveSlot(boolean forward) {
        do {
            if (forward) {
                this.slotCursor++;
            } else {
                this.slotCursor--;
            }
        } while (!this.currentSlot().hasFlag(Node.ENABLED));
    }

    /**
     * With warn, makes the current stage's label blink unless it already does; without, serves the
     * current stage's order on its own.
     */
    final void setHurry(boolean warn) {
        if (this.currentSlot() != null) {
            if (warn) {
                if (BlinkEffect.of(this.currentSlot().findChild((byte) 24)) == null) {
                    this.currentSlot().findChild((byte) 24).addComponent(new BlinkEffect(true));
                    return;
                }
            } else {
                this.openSlot(this.currentSlot(), true);
            }
        }
    }

    /**
     * Puts the tried-on item back: a fresh card for it goes into its original holder, which is
     * re-enabled, and the tried node is removed; the item is looked up before the removal.
     */
    private void returnHeldItem() {
        if (this.pendingNode == null) {
            return;
        }
        Node card = this.buildCard(this.getStageInfoOf(this.pendingNode), true);
        this.pendingOwner.addChild(card, false, null);
        this.pendingOwner.setEnabled(true);
        this.pendingNode.remove();
        this.pendingOwner = null;
        this.pendingNode = null;
    }

    /**
     * With reorder, copies orderedSlots into slots after moving orders of the streak style to the
     * front; then drops any tried-on item once an order is being served and enters result mode.
     */
    private void serveSlots(boolean reorder) {
        if (reorder) {
            if (this.lastStyle != -1) {
                // orders of the current streak style move to the front
                for (int i = 0; i < this.orderedSlots.length; i++) {
                    if (this.orderedSlots[i] != null && this.styleQueue[Attributes.getAttr(this.orderedSlots[i], "styleId", -1)] == this.lastStyle) {
                        // Each match bubbles to index 0, so later matches end up ahead of earlier
                        // ones: [A, B, C] with B and C matching becomes [B, A, C], then [C, B, A].
                        for (int j = i; j > 0; j--) {
                            Node tmp = this.orderedSlots[j - 1];
                            this.orderedSlots[j - 1] = this.orderedSlots[j];
                            this.orderedSlots[j] = tmp;
                        }
                    }
                }
            }
            for (int i = 0; i < this.slots.length; i++) {
                this.slots[i] = this.orderedSlots[i];
            }
        }
        for (int i = 0; i < this.slots.length; i++) {
            if (this.slots[i] != null && this.pendingNode != null) {
                this.returnHeldItem();
            }
        }
        this.transition(2);
    }

    /**
     * Showing disables the game panel and adds the dialog to the play layer; hiding sets the
     * dialog's state to 2 and re-enables the panel.
     */
    private void showDialog(Node dialog, boolean show) {
        if (show) {
            this.gamePanel.setEnabled(false);
            this.playLayer.addChild(dialog, false, null);
            dialog.setSelected(true);
            // In touch mode the soft-key labels are switched to strings 1 and 10 while the dialog
            // is up.
            if (this.engine.touchMode) {
                this.engine.showButtonLabels(1, 10);
            }
            GameEngine.getInstance().repaint();
            return;
        }
        dialog.setState(2);
        this.gamePanel.setEnabled(true);
    }

    /**
     * Like showDialog, but over the result panel and attached to the engine's screen.
     */
    private void showPopup(Node popup, boolean show) {
        if (show) {
            this.resultPanel.setEnabled(false);
            this.engine.getScreen().addChild(popup, false, null);
            popup.setSelected(true);
            GameEngine.getInstance().repaint();
            return;
        }
        popup.setState(2);
        this.resultPanel.setEnabled(true);
    }

    /**
     * Chooses which orders to serve when a stage is opened: alone serves only this order;
     * otherwise more than one full order raises a question box, and a single full order is served
     * directly.
     */
    private void openSlot(Node node, boolean alone) {
        for (int i = 0; i < this.slots.length; i++) {
            this.slots[i] = null;
        }
        if (alone) {
            this.slots[0] = node.findChild((byte) 11);
            this.serveSlots(false);
            return;
        }
        int count = 0;
        for (int j = 0; j < this.orderedSlots.length; j++) {
            if (this.orderedSlots[j] != null) {
                count++;
            }
        }
        // slots[0] is set before the question so the "only this one" answer (button kind 34)
        // serves it.
        this.slots[0] = node.findChild((byte) 11);
        if (count > 1) {
            // The box's two buttons are kinds 33 and 34 inside a kind-37 dialog; onCommand serves
            // all full orders for 33 and just this one for 34.
            this.showDialog(buildTextBox(GameEngine.getString(14), 8, 9, (byte) 37, this, (byte) 1, 2, 14737632, 1552314, 3), true);
            return;
        }
        if (isFullSlot(node)) {
            this.serveSlots(false);
        }
    }

    /**
     * Handles UI events: in mode 8 only style picks count; otherwise command 5 activates nodes by
     * kind, commands 3 and 4 move key focus, and 105 records a tap.
     */
    public final void onCommand(Node source, int i) {
        if (this.mode == 8) {
            if (i == 5) {
                Node[] children;
                Node slotB = (children = this.slotsNode.children())[this.editSlotIndex].findChild((byte)11);
                // In the style menu each entry's kind is its index into distinctStyles (built that
                // way in transition(8)), so the edited order's queue entry takes that style.
                this.styleQueue[Attributes.getAttr(slotB, "styleId", -1)] = this.distinctStyles[source.kind];
                Node nameLabel = children[this.editSlotIndex].findChild((byte)24).findChild((byte)5);
                short styleId = this.styleQueue[Attributes.getAttr(slotB, "styleId", -1)];
                setLabelText(nameLabel, GameEngine.getString(styleId + 59));
                GameEngine.getInstance().repaint();
                this.transition(1);
            }
            return;
        }
        switch (i) {
            case 3:
                // In key mode, commands 3 and 4 on a card put back any held item and jump focus to
                // the power-up button or the rack.
                if (!this.engine.touchMode && source.kind == 12 && this.powerUpButton.hasFlag(Node.ENABLED)) {
                    this.returnHeldItem();
                    this.focusIndex = this.moveFocus(this.focusGroups, 4, this.focusIndex, indexOf(this.focusGroups, this.powerUpButton));
                    GameEngine.getInstance().repaint();
                    return;
                }
                break;
            case 4:
                if (!this.engine.touchMode && source.kind == 12) {
                    this.returnHeldItem();
                    this.focusIndex = this.moveFocus(this.focusGroups, 4, this.focusIndex, indexOf(this.focusGroups, this.rack));
                    GameEngine.getInstance().repaint();
                }
                break;
            case 5:
                // Kind 10 is a rack holder, 26 a stage button, 31 the power-up button, 30 a
                // power-up, and 35 inside 48 the full-bar notice's button.
                if (source.kind != 1) {
                    if (source.kind == 10) {
                        if (!this.engine.touchMode) {
                            this.chosenHolder = source;
                        }
                    } else if (source.kind == 26) {
                        // The button's "stage" attribute picks which stage to open.
                        this.openSlot(this.slotsNode.children()[Attributes.getAttr(source, "stage", -1)], false);
                    } else if (source.kind == 31) {
                        this.showPowerUps(true);
                    } else if (source.kind == 30) {
                        // The "type" attribute was set by addPowerUp; types 1 to 3 redraw rack
                        // items of that type, 4 redraws all, 6 opens the stage menu that
                        // auto-fills an order, and 8 the one that changes a style.
                        int typeAttr = Attributes.getAttr(source, "type", -1);
                        // With the engine's powerUpCheat flag set, the power-up button stays in
                        // the bar and can be reused.
                        if (!this.engine.powerUpCheat) {
                            source.remove();
                        }
                        this.returnHeldItem();
                        switch (typeAttr) {
                            case 1:
                                this.replaceRackItems(1);
                                break;
                            case 2:
                                this.replaceRackItems(2);
                                break;
                            case 3:
                                this.replaceRackItems(3);
                                break;
                            case 4:
                                this.replaceRackItems(0);
                                break;
                            case 6:
                                this.transition(6);
                                break;
                            case 8:
                                this.transition(7);
                                break;
                            default:
                                break;
                        }
                        // The count label shows "X" and the number left, e.g. "X2", or nothing at
                        // zero, when the button is also disabled with image 284.
                        int childCount = this.powerUpBar.getCount();
                        setLabelText(this.powerUpCountLabel, childCount > 0 ? new StringBuffer().append("X").append(childCount).toString() : "");
                        if (childCount <= 0) {
                            this.powerUpButton.setEnabled(false);
                            setButtonImages(this.powerUpButton, new short[]{284, 284, 284});
                        }
                        this.showPowerUps(false);
                        TouchInput.getInstance().reset();
                    } else if (source.kind == 35 && source.parent.kind == 48) {
                        this.showPopup(findSlotParent(source), false);
                    }
                }
                // Dialog buttons: 33 serves all full orders with streak reordering, 34 serves the
                // stage chosen in openSlot; both then close the dialog.
                if (source.kind == 33) {
                    if (source.parent.kind == 37) {
                        this.serveSlots(true);
                        this.showDialog(findSlotParent(source), false);
                    }
                } else if (source.kind == 34) {
                    if (source.parent.kind == 37) {
                        this.serveSlots(false);
                        this.showDialog(findSlotParent(source), false);
                    }
                } else {
                    // Any other kind leaves without a repaint; a card in key mode is placed into
                    // its order.
                    if (source.kind != 12) {
                        break;
                    }
                    if (!this.engine.touchMode) {
                        this.placeItem(source);
                    }
                }
                GameEngine.getInstance().repaint();
                return;
            case 105:
                this.tappedNode = source;
                return;
            default:
                break;
        }
    }

    private void sortSlots(Node baseNode) {
        Node[] nodeSlots = new Node[3];
        nodeSlots[0] = baseNode.findChild((byte) 18);
        nodeSlots[1] = baseNode.findChild((byte) 19);
        nodeSlots[2] = baseNode.findChild((byte) 20);

        int[] sortKeys = new int[3];
        for (int i = 0; i < 3; i++) {
            if (this.getStageInfoOf(nodeSlots[i]) != null) {
                sortKeys[i] = this.getStageInfoOf(nodeSlots[i]).layer;
            } else {
                sortKeys[i] = 0;
            }
        }

        // Bubble sort on item layer, empty slots counting as 0; the strict comparison keeps equal
        // layers in their current order.
        boolean swapped = true;
        while (swapped) {
            swapped = false;
            for (int i = 0; i < sortKeys.length - 1; i++) {
                if (sortKeys[i] > sortKeys[i + 1]) {
                    Node tmpNode = nodeSlots[i];
                    int tmpKey = sortKeys[i];
                    nodeSlots[i] = nodeSlots[i + 1];
                    sortKeys[i] = sortKeys[i + 1];
                    nodeSlots[i + 1] = tmpNode;
                    sortKeys[i + 1] = tmpKey;
                    swapped = true;
                }
            }
        }

        // Slots are re-added lowest layer first, then the items row: layers 3, 0, 1 for slots 18,
        // 19, 20 give the order 19, 20, 18.
        for (int i = 0; i < 3; i++) {
            baseNode.addChild(nodeSlots[i], false, null);
        }

        baseNode.addChild(baseNode.findChild((byte) 15), false, null);
    }

    /**
     * Confirms the tried-on card targetNode, whose grandparent is its order, as that slot's item;
     * pendingOwner must still hold the holder it came from.
     */
    public final void placeItem(Node targetNode) {
        this.engine.playEffect(5);
        Node slotBaseNode = targetNode.parent.parent;
        ItemData styleData = (ItemData) targetNode.getComponent((byte) 12);
        Node slotNode;
        Component borderSprite;
        // The slot's own sprite (component 13), if any, is hidden while a card fills the slot.
        if ((borderSprite = (slotNode = slotBaseNode.findChild(slotToIndex(styleData.type))).getComponent((byte) 13)) != null) {
            borderSprite.setShown(false);
        }
        Node currentContent;
        // A different first card in the slot is the previous item: a new card for it goes back
        // into the holder and the old one leaves the slot, which swaps the two items.
        if ((currentContent = slotNode.findChild((byte) 12)) != targetNode) {
            Node newNode = this.buildCard(this.getStageInfoOf(slotNode), true);
            this.pendingOwner.addChild(newNode, false, null);
            this.pendingOwner.setEnabled(true);
            slotNode.removeChild(currentContent);
        } else {
            // When no previous item exists, the emptied holder gets state 2 and the rack is
            // updated.
            this.pendingOwner.setState(2);
            this.rack.update(this.engine);
        }
        styleData.setPlace(targetNode, 2);
        // Direction 3 moves key focus to the first focus group.
        this.focusIndex = this.moveFocus(this.focusGroups, 3, this.focusIndex, -1);
        this.fillSlot(slotBaseNode.parent);
        this.pendingNode = null;
        this.pendingOwner = null;
        this.sortSlots(slotBaseNode);
    }

    /**
     * Tries a card on: moves srcNode into the slot of its type inside order baseNode, marks it
     * pending and disables the holder it came from; a null baseNode does nothing.
     */
    public final void moveItem(Node baseNode, Node srcNode, Node parentNode) {
        if (baseNode == null) {
            return;
        }
        // Direction 4 with target -1 deselects every focus group and sets focusIndex to -1.
        this.focusIndex = this.moveFocus(this.focusGroups, 4, this.focusIndex, -1);
        ItemData itemData = (ItemData) srcNode.getComponent((byte) 12);
        Node slot = baseNode.findChild(slotToIndex(itemData.type));
        slot.addChild(srcNode, false, null);
        itemData.setPlace(srcNode, 3);
        srcNode.setOffset(0, 0);
        this.pendingNode = srcNode;
        // Without a parentNode the previous pendingOwner stays recorded.
        if (parentNode != null) {
            this.pendingOwner = parentNode;
            this.pendingOwner.setEnabled(false);
        }
    }

    /**
     * Item types 1, 2 and 3 map to slot kinds 18, 19 and 20; any other value gives -1.
     */
    private static byte slotToIndex(int n) {
        switch (n) {
            case 1:
                return 18;
            case 2:
                return 19;
            case 3:
                return 20;
            default:
                return -1;
        }
    }

    /**
     * Format: a byte count, then per combo a short score, a byte length and that many short
     * attribute ids; any read error returns false.
     */
    final boolean loadCombos(String path) {
        DataInputStream openStream = Resources.openResource(path);
        try {
            short count;
            // The count is a signed byte, so zero or values read as negative leave both combo
            // arrays unset.
            if ((count = openStream.readByte()) > 0) {
                this.combos = new short[count][];
                this.comboScores = new short[count];
                for (int i = 0; i < this.combos.length; i++) {
                    this.comboScores[i] = openStream.readShort();
                    byte length = openStream.readByte();
                    this.combos[i] = new short[length];
                    for (int j = 0; j < length; j++) {
                        this.combos[i][j] = openStream.readShort();
                    }
                }
            }
            openStream.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Format: a short count, then per record a short style id (used as array index, so it must be
     * below count), a byte attribute count with short id and byte weight pairs, and a byte count
     * of short example ids.
     */
    final boolean loadStyles(String path) {
        DataInputStream openStream = Resources.openResource(path);
        try {
            short count = openStream.readShort();
            this.styleAttributes = new short[count][];
            this.attributeWeights = new byte[count][];
            this.styleExamples = new short[count][];
            for (int i = 0; i < count; i++) {
                short style = openStream.readShort();
                byte attributeCount = openStream.readByte();
                this.styleAttributes[style] = new short[attributeCount];
                this.attributeWeights[style] = new byte[attributeCount];
                for (int j = 0; j < attributeCount; j++) {
                    this.styleAttributes[style][j] = openStream.readShort();
                    this.attributeWeights[style][j] = openStream.readByte();
                }
                byte exampleCount = openStream.readByte();
                this.styleExamples[style] = new short[exampleCount];
                for (int j = 0; j < exampleCount; j++) {
                    this.styleExamples[style][j] = openStream.readShort();
                }
            }
            openStream.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads a level file field by field; fields not used here are read and dropped to keep the
     * stream aligned, and every optional section starts with a byte that is 1 when present.
     */
    final boolean loadLevel(String level) {
        DataInputStream dataInputStream = Resources.openResource(new StringBuffer().append(level).append(".bin").toString());
        try {
            dataInputStream.readUTF();
            dataInputStream.readByte();
            // Seconds become milliseconds plus 500, then grow by a fifth: 60 gives 60500, then
            // 72600.
            this.levelDuration = dataInputStream.readByte() * 1000 + 500;
            this.maxTime = dataInputStream.readByte() * 1000 + 500;
            this.levelDuration += this.levelDuration / 5;
            this.maxTime += this.maxTime / 5;
            dataInputStream.readShort();
            // The time bonus also grows by a fifth: 10 gives 10000, then 12000.
            this.timeBonus = dataInputStream.readByte() * 1000;
            this.timeBonus += this.timeBonus / 5;
            dataInputStream.readUTF();
            dataInputStream.readUTF();
            dataInputStream.readShort();
            if (dataInputStream.readByte() == 1) {
                byte n = dataInputStream.readByte();
                this.starThresholds = new short[n];
                for (int i = 0; i < n; i++) {
                    // Star thresholds are stored times 10 to match internal points.
                    this.starThresholds[i] = (short)(dataInputStream.readShort() * 10);
                }
            }
            if (dataInputStream.readByte() == 1) {
                byte n = dataInputStream.readByte();
                this.rankThresholds = new short[n];
                for (int i = 0; i < n; i++) {
                    this.rankThresholds[i] = dataInputStream.readShort();
                }
            }
            // This section and the next are read only to skip them.
            if (dataInputStream.readByte() == 1) {
                byte n = dataInputStream.readByte();
                for (int i = 0; i < n; i++) {
                    dataInputStream.readShort();
                }
            }
            if (dataInputStream.readByte() == 1) {
                byte n = dataInputStream.readByte();
                this.startPowerUps = new byte[n];
                for (int i = 0; i < n; i++) {
                    this.startPowerUps[i] = dataInputStream.readByte();
                }
            }
            if (dataInputStream.readByte() == 1) {
                byte n = dataInputStream.readByte();
                for (int i = 0; i < n; i++) {
                    for (int j = 0; j < 4; j++) {
                        if (dataInputStream.readByte() == 1) {
                            dataInputStream.readShort();
                        }
                    }
                }
            }
            // Style-queue section; per entry a short style, a byte of flags, a byte reward and,
            // depending on the flags, extra bytes for timers.
            if (dataInputStream.readByte() == 1) {
                byte n = dataInputStream.readByte();
                this.styleQueue = new short[n];
                this.styleFlags = new byte[n];
                this.orderRewards = new byte[n];
                this.doublePointsTimes = new byte[n];
                this.rushTimes = new byte[n];
                this.nextStyleIndex = 0;
                int introCount = 0;
                short[] styles = new short[n];
                int styleCount = 0;
                for (int i = 0; i < n; i++) {
                    this.styleQueue[i] = dataInputStream.readShort();
                    this.styleFlags[i] = dataInputStream.readByte();
                    this.orderRewards[i] = dataInputStream.readByte();
                    byte reward = this.orderRewards[i];
                    // Only rewards 1, 2, 3, 4, 6 and 8 are kept, the power-up types onCommand acts
                    // on; others become -1.
                    if (!(reward == 1 || reward == 2 || reward == 3 || reward == 4 || reward == 6 || reward == 8)) {
                        this.orderRewards[i] = -1;
                    }
                    // The timer bytes are present only when their flag bit is set; otherwise the
                    // entry stays 0.
                    if ((this.styleFlags[i] & 0x10) != 0) {
                        this.doublePointsTimes[i] = dataInputStream.readByte();
                    }
                    if ((this.styleFlags[i] & 0x20) != 0) {
                        this.rushTimes[i] = dataInputStream.readByte();
                    }
                    if ((this.styleFlags[i] & 0x4) != 0) {
                        ++introCount;
                    }
                    // distinctStyles keeps each style once in first-seen order, e.g. queue 4, 2,
                    // 4, 7 gives 4, 2, 7.
                    boolean listed = false;
                    for (int j = 0; j < styleCount; j++) {
                        if (styles[j] == this.styleQueue[i]) {
                            listed = true;
                        }
                    }
                    if (!listed) {
                        styles[styleCount++] = this.styleQueue[i];
                    }
                }
                this.distinctStyles = new short[styleCount];
                for (int i = 0; i < styleCount; i++) {
                    this.distinctStyles[i] = styles[i];
                }
                // introStyles lists the flagged entries in queue order, including repeats; with
                // none flagged it stays null.
                if (introCount > 0) {
                    this.introStyles = new short[introCount];
                    int j = 0;
                    for (int i = 0; i < n; i++) {
                        if ((this.styleFlags[i] & 0x4) != 0) {
                            this.introStyles[j++] = this.styleQueue[i];
                        }
                    }
                }
            }
            // Item section: rack size, a skipped string, then item ids with flags; pools are built
            // per type 0 to 3.
            if (dataInputStream.readByte() == 1) {
                if (dataInputStream.readByte() == 1) {
                    this.rackCapacity = dataInputStream.readByte();
                    dataInputStream.readUTF();
                    byte n = dataInputStream.readByte();
                    this.itemIds = new short[n];
                    this.itemFlags = new byte[n];
                    for (int i = 0; i < n; i++) {
                        this.itemIds[i] = dataInputStream.readShort();
                        this.itemFlags[i] = dataInputStream.readByte();
                    }
                    // newPool leaves a type's pool null when no item has that type, and itemTypes
                    // lists only the types with a pool.
                    this.itemPools = new short[4][];
                    int typeCount = 0;
                    for (int i = 0; i < 4; i++) {
                        if (this.newPool(i) != null) {
                            ++typeCount;
                        }
                    }
                    this.itemTypes = new byte[typeCount];
                    int typeIndex = 0;
                    for (byte type = 0; type < 4; type++) {
                        if (this.itemPools[type] != null) {
                            this.itemTypes[typeIndex++] = type;
                        }
                    }
                }
                dataInputStream.readByte();
                dataInputStream.readByte();
            }
            dataInputStream.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Format: a short count, then per item a short id, a byte layer, a skipped byte, a
     * byte-counted list of short attributes and a byte-counted list of short wrong styles;
     * wrongStyles stays null when that count is 0 or less; read errors print the trace and return
     * null.
     */
    static StageInfo[] loadItems(String mapPath) {
        DataInputStream openStream = Resources.openResource(new StringBuffer().append(mapPath).append(".bin").toString());
        try {
            short count;
            StageInfo[] stageInfos = new StageInfo[count = openStream.readShort()];
            for (int i = 0; i < count; i++) {
                stageInfos[i] = new StageInfo();
                stageInfos[i].id = openStream.readShort();
                stageInfos[i].layer = openStream.readByte();
                openStream.readByte();
                byte listLength = openStream.readByte();
                stageInfos[i].attributes = new short[listLength];
                for (int j = 0; j < listLength; j++) {
                    stageInfos[i].attributes[j] = openStream.readShort();
                }
                byte l;
                if ((l = openStream.readByte()) > 0) {
                    stageInfos[i].wrongStyles = new short[l];
                    for (int k = 0; k < l; k++) {
                        stageInfos[i].wrongStyles[k] = openStream.readShort();
                    }
                }
            }
            openStream.close();
            return stageInfos;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Counts children of node whose kind-12 child has ItemData of the given type; type -1 counts
     * every item.
     */
    static int countMatching(Node node, int n, int type) {
        int count = 0;
        Node[] children;
        if ((children = node.children()) != null) {
            for (int i = 0; i < children.length; i++) {
                Node nodeSlot;
                ItemData itemData;
                if ((nodeSlot = children[i].findChild((byte)12)) != null && (itemData = (ItemData)nodeSlot.getComponent((byte)12)) != null
                        && (itemData.type == type || type == -1)) {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * Allocates the pool for a type sized to the number of its items and fills it with -1, so the
     * first addItem draw refills it; returns null when the type has no items.
     */
    private short[] newPool(int type) {
        int count = 0;
        for (int i = 0; i < this.itemIds.length; i++) {
            if (StageInfo.typeOf(this.itemIds[i]) == type) {
                ++count;
            }
        }
        if (count > 0) {
            this.itemPools[type] = new short[count];
            for (int j = 0; j < this.itemPools[type].length; j++) {
                this.itemPools[type][j] = -1;
            }
            return this.itemPools[type];
        }
        return null;
    }

    /**
     * Counts the entries not yet drawn; the type's pool must exist.
     */
    private int poolSize(int type) {
        int count = 0;
        for (int i = 0; i < this.itemPools[type].length; i++) {
            if (this.itemPools[type][i] != -1) {
                ++count;
            }
        }
        return count;
    }

    final void addItem(Node parent, int type, Node holder) {
        // refill the pool of this type once every item has been drawn
        if (this.poolSize(type) <= 0) {
            int count = 0;
            for (int k = 0; k < this.itemIds.length; k++) {
                if (StageInfo.typeOf(this.itemIds[k]) == type) {
                    this.itemPools[type][count++] = this.itemIds[k];
                }
            }
        }
        // Draws without replacement: the pick is a position among the remaining ids, found by
        // counting them in order; with pool [5, -1, 9, 7] and pick 1 the id 9 is taken and set to
        // -1.
        int pick = Random.range(0, this.poolSize(type));
        int index = 0;
        StageInfo stageInfo = null;
        for (int j = 0; j < this.itemPools[type].length; j++) {
            if (this.itemPools[type][j] != -1 && index++ == pick) {
                short id = this.itemPools[type][j];
                this.itemPools[type][j] = -1;
                stageInfo = StageInfo.get(id);
                break;
            }
        }
        // A null holder means a new one is built in parent; a given holder is refilled in place.
        if (holder == null) {
            holder = this.buildRackHolder(parent);
        }
        attachNode(holder, this.buildCard(stageInfo, true));
    }

    /**
     * Lays the power-up buttons out in a three-column grid, shows or hides the bar, disables the
     * game panel while it is open and sets soft-key labels to match.
     */
    final void showPowerUps(boolean isVisible) {
        Node[] children;
        if ((children = this.powerUpBar.children()) != null) {
            for (int i = 0; i < children.length; ++i) {
                // Columns 45 px apart starting at x -45 and rows 45 px apart starting at y 35:
                // entry 4 sits at x 0, y 80.
                int x = -45 + i % 3 * 45;
                int y = 35 + i / 3 * 45;
                if (children[i] != null) {
                    children[i].setOffset(x, y);
                }
                // Entries past the sixth are hidden; addPowerUp refuses to add more than six.
                if (i > 5) {
                    children[i].setVisible(false);
                } else {
                    children[i].setVisible(true);
                }
            }
        }
        this.powerUpBar.setVisible(isVisible);
        this.powerUpBar.setSelected(isVisible);
        this.gamePanel.setEnabled(!isVisible);
        if (isVisible) {
            this.engine.showButtonLabels(1, 28);
        } else {
            this.engine.showButtonLabels(this.engine.touchMode ? -1 : 1, 10);
        }
        // Closing the bar sends key focus back to the first focus group.
        if (!isVisible) {
            this.focusIndex = this.moveFocus(this.focusGroups, 3, this.focusIndex, -1);
        }
        GameEngine.getInstance().repaint();
    }

    /**
     * Stops every stage label's blinking, activates every label and makes only stage n blink; -1
     * leaves none blinking.
     */
    final void focusStage(int n) {
        Node[] children = this.slotsNode.children();
        for (int i = 0; i < children.length; i++) {
            Node label;
            Component marker;
            if ((marker = BlinkEffect.of(label = children[i].findChild((byte)24))) != null) {
                marker.setState(2);
            }
            label.setActive(true);
            if (i == n) {
                label.addComponent(new BlinkEffect(true));
            }
        }
    }

    /**
     * In mode 6 the chosen order is filled with the best rack item of each type; in the other
     * stage menu the stage is remembered and the style menu opens.
     */
    final void selectStage(int stage) {
        this.focusStage(-1);
        if (this.mode == 6) {
            Node order = this.slotsNode.children()[stage].findChild((byte)11);
            // The order's current items go back to the rack as new holders with the same items
            // before new ones are picked.
            this.returnItems(order, true);
            // put the best rated pool item of each type into the order
            for (int i = 1; i < 4; i++) {
                short style = this.styleQueue[Attributes.getAttr(order, "styleId", -1)];
                Node[] holders = this.rack.children();
                Node best = null;
                // Any rating beats -9999, so an item of the wrong style (-2) is still placed when
                // it is the only one of its type; on equal ratings the earlier holder wins.
                int bestRating = -9999;
                if (holders != null) {
                    for (int index = 0; index < holders.length; index++) {
                        Node itemNode;
                        ItemData itemData;
                        int rating;
                        if ((itemNode = holders[index].findChild((byte)12)) != null && (itemData = (ItemData)itemNode.getComponent((byte)12)) != null
                                && itemData.type == i && (rating = this.rate(itemNode, style, null)) > bestRating) {
                            best = itemNode;
                            bestRating = rating;
                        }
                    }
                }
                if (best != null) {
                    this.moveItem(order, best, best.parent);
                    this.placeItem(best);
                }
            }
            this.transition(1);
            return;
        }
        // onCommand reads editSlotIndex when a style is picked from the menu.
        this.editSlotIndex = stage;
        this.transition(8);
    }

    /**
     * Runs one stage of scoring an order: steps 2 to 4 score pieces 1 to 3, 5 the set bonus, 6
     * removes the order and moves on, 7 pays the group bonus, 8 applies doubling and the streak.
     */
    final void showResultStep(int step) {
        this.step = step;
        switch (this.step) {
            case 2:
                this.showPieceScore(this.slots[this.currentSlotIndex], 1);
                return;
            case 3:
                this.showPieceScore(this.slots[this.currentSlotIndex], 2);
                return;
            case 4:
                this.showPieceScore(this.slots[this.currentSlotIndex], 3);
                return;
            case 5: {
                // An order with an empty slot earns no set bonus and resets the streak.
                if (this.hasEmptySlot) {
                    this.clearStreak();
                    this.showResultStep(6);
                    return;
                }
                StringBuffer setNames = new StringBuffer();
                int setBonus;
                // When a set matches, its counter popup is shown and the step stays at 5; without
                // one the doubling and streak step follows.
                if ((setBonus = this.addSetBonus(this.slots[this.currentSlotIndex], setNames)) != 0) {
                    this.popupLayer.clear();
                    this.showCounter(this.popupLayer, setBonus, GameEngine.getString(25), 150, 440, setNames.toString(), 3);
                    break;
                }
                this.showResultStep(8);
                return;
            }
            case 6: {
                this.returnItems(this.slots[this.currentSlotIndex], false);
                this.slots[this.currentSlotIndex] = null;
                this.showNextResult();
                return;
            }
            case 7:
                // The group bonus is paid once per round and then cleared; without one the step
                // returns to 1.
                if (this.groupBonus > 0) {
                    this.score += this.groupBonus;
                    this.updateRank();
                    this.popupLayer.clear();
                    this.showCounter(this.popupLayer, this.groupBonus, GameEngine.getString(25), 150, 440, GameEngine.getString(52), 3);
                    this.groupBonus = 0;
                    return;
                }
                this.step = 1;
                break;
            case 8: {
                // The label shows roundPoints doubled while double points run, but score gains
                // roundPoints only once more since the pieces already added it: 300 shows 600 and
                // adds 300.
                int doubled = 0;
                if (this.doublePointsTimer > 0) {
                    doubled = this.roundPoints;
                }
                setLabelText(this.scorePanel.findChild((byte)5),
                        new StringBuffer().append("").append(this.roundPoints * (this.doublePointsTimer > 0 ? 2 : 1)).toString());
                this.score += doubled;
                this.updateRank();
                int styleIndex = Attributes.getAttr(this.slots[this.currentSlotIndex], "styleId", -1);
                // Serving the streak style again extends the streak; any other style starts a new
                // one at 0 with that style.
                if (!this.hasEmptySlot) {
                    if (this.styleQueue[styleIndex] == this.lastStyle) {
                        this.streak++;
                    } else {
                        this.streak = 0;
                        this.lastStyle = this.styleQueue[styleIndex];
                    }
                } else {
                    this.clearStreak();
                }
                // Streak 0 or 1 pays nothing, 2 pays 100, 3 pays 250, 4 pays 500, and 5 or more
                // pays 750.
                int[] streakBonuses = {0, 0, 100, 250, 500, 750};
                int bonus;
                if (this.streak < streakBonuses.length) {
                    bonus = streakBonuses[this.streak];
                } else {
                    bonus = streakBonuses[streakBonuses.length - 1];
                }
                this.score += bonus;
                this.updateStreakLabel();
                this.updateRank();
                // With neither a bonus nor doubling the popup is skipped and the order is removed
                // at once.
                if (bonus <= 0 && doubled <= 0) {
                    this.showResultStep(6);
                    return;
                }
                this.popupLayer.clear();
                String text = null;
                if (bonus > 0) {
                    text = GameEngine.getString(53);
                }
                if (doubled > 0) {
                    String prefix;
                    if (text != null) {
                        prefix = new StringBuffer().append(text).append("\n").toString();
                    } else {
                        prefix = "";
                    }
                    text = new StringBuffer().append(prefix).append(GameEngine.getString(33)).toString();
                }
                this.showCounter(this.popupLayer, bonus + doubled, GameEngine.getString(25), 150, 440, text, 3);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Moves key focus among array entries and returns the new index: 1 steps forward, 2 back, 3
     * goes to entry 0, 4 jumps to target, any other direction returns index unchanged.
     */
    final int moveFocus(Node[] array, int direction, int index, int target) {
        while (true) {
            int next = index;
            if (direction == 1) {
                next++;
                // Without wrapping, a step past either end stays on the last or first entry.
                if (next >= array.length) {
                    if (target == 999) {
                        next = 0;
                    } else {
                        next = array.length - 1;
                    }
                }
            } else if (direction == 2) {
                if (--next < 0) {
                    if (target == 999) {
                        next = array.length - 1;
                    } else {
                        next = 0;
                    }
                }
            } else if (direction == 3) {
                next = 0;
            } else {
                if (direction != 4) {
                    return index;
                }
                next = target;
            }
            // Exactly the entry at next is selected and every other non-null entry is deselected.
            for (int i = 0; i < array.length; i++) {
                if (array[i] != null) {
                    if (i == next) {
                        array[i].setSelected(true);
                    } else {
                        array[i].setSelected(false);
                    }
                }
            }
            // For steps, a disabled target is skipped by stepping again with wrapping: four
            // entries, index 2 forward with entry 3 disabled lands on 0; at least one entry must
            // be enabled.
            if (direction != 1 && direction != 2 || array[next].hasFlag(Node.ENABLED)) {
                return next;
            }
            // 999 makes further steps wrap around past disabled entries
            target = 999;
            index = next;
        }
    }

    /**
     * Tears down the current mode's nodes, then builds the new mode's; the repaint happens even
     * when the mode does not change.
     */
    final void transition(int newMode) {
        GameEngine.getInstance().repaint();
        if (this.mode == newMode) {
            return;
        }
        // Teardown of the mode being left.
        switch (this.mode) {
            case 1:
                this.playLayer.setVisible(false);
                break;
            case 2:
                this.resultPanel.setVisible(false);
                this.scorePanel.clear();
                break;
            case 4:
                this.introLayer.remove();
                this.introLayer = null;
                break;
            case 5:
                if (this.introLayer != null) {
                    this.introLayer.remove();
                }
                this.introLayer = null;
                break;
            case 6:
            case 7:
                // Leaving a stage menu restores the cursor and moves slotsNode back into
                // boardNode, placed before slotButtons.
                this.slotCursor = this.savedSlotCursor;
                this.boardNode.addChild(this.slotsNode, false, this.slotButtons);
                // falls through to remove the menu layer
            case 8:
                this.menuLayer.remove();
                this.menuLayer = null;
                break;
            default:
                break;
        }
        this.mode = newMode;
        switch (newMode) {
            case 1:
                this.playLayer.setVisible(true);
                // If no order is left, this switches straight to the finish mode; the play setup
                // below still runs afterwards.
                if (this.fillSlots(true)) {
                    this.transition(3);
                }
                this.focusIndex = this.moveFocus(this.focusGroups, 3, this.focusIndex, -1);
                this.displayedScore = this.score;
                this.engine.showButtonLabels(this.engine.touchMode ? -1 : 1, 10);
                return;
            case 2: {
                this.resultPanel.setVisible(true);
                // The bonus follows the number of orders served together: 1 earns 0, 2 earn 250, 3
                // earn 500.
                int n = 0;
                this.groupBonus = 0;
                for (int i = 0; i < this.slots.length; i++) {
                    if (this.slots[i] != null) {
                        this.groupBonus = (new short[]{0, 250, 500})[n++];
                    }
                }
                this.showNextResult();
                this.engine.showButtonLabels(21, 10);
                return;
            }
            case 3:
                this.playLayer.clear();
                // selectedLevel packs two indices, the upper one above bit 16 and the lower one in
                // the low byte; the best score and its rank are kept only when the new score / 10
                // beats it.
                if (this.engine.levelScores[this.engine.selectedLevel >> 16][this.engine.selectedLevel & 0xff] < (short)(this.score / 10)) {
                    this.engine.levelScores[this.engine.selectedLevel >> 16][this.engine.selectedLevel & 0xff] = (short)(this.score / 10);
                    this.engine.levelRanks[this.engine.selectedLevel >> 16][this.engine.selectedLevel & 0xff] = this.rank;
                }
                this.engine.saveProgress();
                this.engine.resultRank = this.rank;
                this.engine.resultScore = (short)(this.score / 10);
                // Rank 3 or higher leads to pending state 14, a lower rank to state 15.
                if (this.rank >= 3) {
                    GameEngine.getInstance().setPendingState(14);
                    return;
                }
                GameEngine.getInstance().setPendingState(15);
                return;
            case 4:
                if (this.introLayer == null) {
                    this.introLayer = new Node();
                    this.engine.getScreen().addChild(this.introLayer, false, null);
                }
                this.showNextIntro();
                this.engine.showButtonLabels(21, 10);
                return;
            // Help mode shows the play layer disabled underneath a text box built from the
            // engine's help text.
            case 5: {
                this.playLayer.setVisible(true);
                this.playLayer.update(this.engine);
                this.playLayer.setEnabled(false);
                this.introLayer = new Node();
                this.introLayer.setSelected(true);
                Node dialog = buildTextBox(this.engine.buildHelpText(), 21, 10, (byte)37, this, (byte)1, 3, 1069072, 14737632, 3).setSelected(true);
                this.introLayer.addChild(dialog, false, null);
                this.playLayer.setActive(true);
                this.engine.getScreen().addChild(this.introLayer, false, null);
                return;
            }
            case 6:
            case 7: {
                this.returnHeldItem();
                // The cursor is saved for restoring on exit and moved to the first enabled stage,
                // which starts highlighted.
                this.savedSlotCursor = this.slotCursor;
                Node[] children = this.slotsNode.children();
                for (int l = 0; l < children.length; l++) {
                    if (children[l].hasFlag(Node.ENABLED)) {
                        this.slotCursor = l;
                        break;
                    }
                }
                this.focusStage(this.slotCursor);
                this.menuLayer = new Node();
                // slotsNode is moved into a full-screen menu layer so stages can be picked; the
                // title is string 35 for mode 6 and 34 for mode 7.
                this.menuLayer.addComponent(new Group(0, 20).setRect(GameCanvas.width, GameCanvas.height, 0, true));
                Node title = buildTextNode(newMode == 6 ? GameEngine.getString(35) : GameEngine.getString(34), (byte)0, GameCanvas.centerX, this.stageTop / 2, 3, (byte)1, GameCanvas.width, -1, false);
                this.menuLayer.addChild(title, false, null);
                this.menuLayer.addChild(this.slotsNode, false, null);
                this.engine.getScreen().addChild(this.menuLayer, false, null);
                return;
            }
            case 8: {
                String[] names = new String[this.distinctStyles.length];
                byte[] ids = new byte[this.distinctStyles.length];
                for (int k = 0; k < ids.length; k++) {
                    names[k] = GameEngine.getString(this.distinctStyles[k] + 59);
                    // Each menu entry's id is its index, which onCommand reads back from the entry
                    // node's kind.
                    ids[k] = (byte)k;
                }
                this.menuLayer = new Node();
                this.menuLayer.setSelected(true);
                Node title = buildTextNode(GameEngine.getString(34), (byte)0, GameCanvas.centerX, this.stageTop / 2, 3, (byte)1, GameCanvas.width, -1, false);
                this.menuLayer.addChild(title, false, null);
                this.menuLayer.addChild(this.engine.buildMenuWithListener(names, ids, 76, true, this), false, null);
                this.engine.getScreen().addChild(this.menuLayer, false, null);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Sets rank to one more than the highest index whose threshold times 10 the score reaches:
     * thresholds [100, 200, 300] and score 2500 give rank 2; a score below all leaves rank
     * unchanged.
     */
    private void updateRank() {
        for (int i = this.rankThresholds.length - 1; i >= 0; i--) {
            if (this.score >= this.rankThresholds[i] * 10) {
                this.rank = (byte)(i + 1);
                return;
            }
        }
    }

    /**
     * Starts scoring the first order left in slots and returns false; when none is left it closes
     * the round and returns true.
     */
    private boolean showNextResult() {
        if (this.scorePanel != null) {
            this.scorePanel.clear();
        }
        if (this.popupLayer != null) {
            this.popupLayer.clear();
        }
        for (int i = 0; i < this.slots.length; i++) {
            if (this.slots[i] != null) {
                this.scorePanel.clear();
                this.scorePanel.addChild(this.slots[i], false, null);
                // The order sits at y 320 unless its image would cross the soft-key line, in which
                // case it is raised to end there.
                int y = 320;
                if (320 + Resources.getImageHeight((short)6) > GameCanvas.softKeyY) {
                    y = GameCanvas.softKeyY - Resources.getImageHeight((short)6);
                }
                this.slots[i].setOffset(0, y);
                this.currentSlotIndex = i;
                Node order = this.slots[i];
                // All four scores reset to -10 and texts to empty; only entries 1 to 3 are rated.
                for (int j = 0; j < this.slotScores.length; j++) {
                    this.slotScores[j] = -10;
                    this.slotTexts[j] = new StringBuffer();
                }
                short style = this.styleQueue[Attributes.getAttr(order, "styleId", -1)];
                String styleName = GameEngine.getString(style + 59);
                this.slotScores[1] = this.rate(order.findChild((byte)18), style, this.slotTexts[1]);
                this.slotScores[2] = this.rate(order.findChild((byte)19), style, this.slotTexts[2]);
                this.slotScores[3] = this.rate(order.findChild((byte)20), style, this.slotTexts[3]);
                // A rating of -1 means an empty slot and marks the whole order as incomplete.
                this.hasEmptySlot = false;
                for (int j = 0; j < this.slotScores.length; j++) {
                    if (this.slotScores[j] == -1) {
                        this.hasEmptySlot = true;
                    }
                }
                this.popupLayer.clear();
                this.roundPoints = 0;
                this.scorePanel.add(buildLabelNode(styleName, (byte)0, GameCanvas.centerX, 220, 3, (byte)1));
                this.scorePanel.add(buildIcon((short)299, GameCanvas.centerX, 130, 3, 0));
                this.showResultStep(2);
                return false;
            }
        }
        // Round over: orderedSlots is rebuilt, negative time is floored to 0 and the bonus added,
        // capped at maxTime: -300 becomes 0, then 12000 if the cap allows.
        this.markSlots();
        if (this.timeLeft < 0) {
            this.timeLeft = 0;
        }
        this.timeLeft += this.timeBonus;
        this.timeLeft = Math.min(this.timeLeft, this.maxTime);
        // During a rush, time is set to 25500 ms regardless of the cap.
        if (this.rushTimer > 0) {
            this.timeLeft = 25500;
        }
        // A pending group bonus is shown first; step 7 then returns to step 1 and play.
        if (this.groupBonus > 0) {
            this.showResultStep(7);
            return true;
        }
        this.transition(1);
        return true;
    }

    /**
     * Adds a power-up button of the given type unless six already exist; the "type" attribute
     * tells onCommand which effect to run.
     */
    final boolean addPowerUp(int type) {
        if (this.powerUpBar.getCount() >= 6) {
            return false;
        }
        short image = (short)(type + 286);
        Node button;
        (button = buildButton(null, (byte)30, 0, 0, new short[]{image, image, image}, this, 3, (byte)1)).addComponent(new BlinkEffect());
        Attributes.setAttr(button, "type", type);
        this.powerUpBar.addChild(button, false, null);
        setLabelText(this.powerUpCountLabel, new StringBuffer().append("X").append(this.powerUpBar.getCount()).toString());
        this.powerUpButton.setEnabled(true);
        // A non-empty bar switches the power-up button to image 285 and enables it.
        setButtonImages(this.powerUpButton, new short[]{285, 285, 285});
        return true;
    }

    /**
     * Reads ItemData from node's first kind-12 child, or from node itself when it has none.
     */
    private static ItemData getItemData(Node node) {
        if (node != null) {
            Node sibling;
            if ((sibling = node.findChild((byte)12)) == null) {
                sibling = node;
            }
            if (sibling != null) {
                return (ItemData)sibling.getComponent((byte)12);
            }
        }
        return null;
    }

    private StageInfo getStageInfoOf(Node node) {
        ItemData data;
        if ((data = getItemData(node)) != null) {
            return StageInfo.get(data.itemId);
        }
        return null;
    }

    /**
     * Rates an item for a style: -1 when there is no item, -2 when its wrongStyles list the style,
     * otherwise 50 times the weight of each matched attribute, e.g. weights 2 and 1 matched give
     * 150.
     */
    private int rate(Node piece, int style, StringBuffer text) {
        StageInfo info = this.getStageInfoOf(piece);
        if (info == null) {
            return -1;
        }
        if (info.wrongStyles != null) {
            for (int i = 0; i < info.wrongStyles.length; i++) {
                if (info.wrongStyles[i] == style) {
                    return -2;
                }
            }
        }
        int amount = 0;
        // Matched attribute names (string id + 90) are appended to text one per line when text is
        // given.
        for (int j = 0; j < this.styleAttributes[style].length; j++) {
            if (info.hasAttribute(this.styleAttributes[style][j])) {
                amount += 50 * this.attributeWeights[style][j];
                if (text != null) {
                    if (text.length() > 0) {
                        text.append("\n");
                    }
                    text.append(GameEngine.getString(this.styleAttributes[style][j] + 90));
                }
            }
        }
        return amount;
    }

    private String styleLabel(int style) {
        return GameEngine.getString(style + 59);
    }

    /**
     * Lowest y used for content: 590 or the soft-key line, whichever is higher on screen.
     */
    private static int screenHeight() {
        return Math.min(590, GameCanvas.softKeyY);
    }

    /**
     * Adds a counter to layer: image 283 when the order has an empty slot, else 307, with the
     * score and mainText, plus an optional text panel to its right.
     */
    private void showCounter(Node layer, int score, String mainText, int offsetX, int lineY, String scoreText, int align) {
        int imgId;
        int imageSize = Resources.getImageWidth((short)(imgId = this.hasEmptySlot ? 283 : 307));
        int xPos = GameCanvas.width - 150 - imageSize / 2;
        // lineY is pulled up so half the image still fits above the soft-key line.
        if (lineY + imageSize / 2 > GameCanvas.softKeyY) {
            lineY = GameCanvas.softKeyY - imageSize / 2;
        }
        // The number is left out for an order with an empty slot; mainText, when given, goes on a
        // second line.
        String bodyText = new StringBuffer().append(this.hasEmptySlot ? "" : new StringBuffer().append("").append(score).toString())
                .append(mainText == null ? "" : new StringBuffer().append("\n").append(mainText).toString()).toString();
        Node textNode;
        (textNode = new Node((byte)0)).setOffset(150, lineY);
        textNode.addComponent(new Sprite((short)imgId));
        textNode.addComponent(new TextPainter(bodyText, (byte)1));
        layer.add(textNode);
        if (scoreText != null) {
            int height;
            // The full value is kept as height but half of it plus 440 is compared: screen limit
            // 590, soft keys at 600 and image 100 give 360, and 180 + 440 > 600 reduces it to (600
            // - 440) * 2 = 320.
            if ((height = screenHeight() - 330 + imageSize) / 2 + 440 > GameCanvas.softKeyY) {
                height = GameCanvas.softKeyY - 440 << 1;
            }
            // Width 480 and image 100 give xPos 280 and x offset 150 + 50 + 140 = 340, half of 280
            // past the image's right edge at 200.
            layer.add(buildTextPanel(scoreText, -1, -1, (byte)0, null, (byte)0, 5, xPos, height, 16777215, 0, align)
                    .setOffset(150 + imageSize / 2 + xPos / 2, 440));
        }
    }

    /**
     * Shows the round's points, adds star icons for the thresholds reached and, at three stars,
     * grants the order's power-up reward.
     */
    private void showStars(Node order) {
        Node pointsLabel;
        if ((pointsLabel = this.scorePanel.findChild((byte)5)) == null) {
            pointsLabel = buildLabelNode("", (byte)5, GameCanvas.centerX, 140, 3, (byte)1);
            this.scorePanel.addChild(pointsLabel, false, null);
        }
        setLabelText(pointsLabel, new StringBuffer().append("").append(this.roundPoints).toString());
        // lastHit is the last threshold index the points reach, so thresholds [100, 250, 400] with
        // 300 points give 1 and two star icons.
        int lastHit = -1;
        for (int i = 0; i < this.starThresholds.length; i++) {
            if (this.roundPoints >= this.starThresholds[i]) {
                lastHit = i;
            }
        }
        if (lastHit >= 0) {
            for (int i = 0; i < lastHit + 1; i++) {
                this.scorePanel.add(buildIcon((short)(i + 300), GameCanvas.centerX, 130, 3, 0));
            }
            // three stars earn the style's reward item once
            if (lastHit >= 2 && this.orderRewards[Attributes.getAttr(order, "styleId", -1)] >= 0) {
                // With the bar full, a notice (string 55) appears instead, and its kind-35 button
                // closes it through onCommand.
                if (this.addPowerUp(this.orderRewards[Attributes.getAttr(order, "styleId", -1)])) {
                    Node topStars;
                    (topStars = buildIcon((short)(286 + this.orderRewards[Attributes.getAttr(order, "styleId", -1)]), GameCanvas.width, 0, 24, 0)).addComponent(new BlinkEffect(true));
                    this.scorePanel.add(topStars);
                } else {
                    String text = GameEngine.getString(55);
                    int width = GameCanvas.width - GameCanvas.width / 6;
                    Node notice;
                    (notice = buildTextPanel(text, 45, -1, (byte)48, this, (byte)1, 64, width,
                            GameEngine.fonts[1].textHeight(text, width) + 2 * GameEngine.fonts[1].getHeight(),
                            14737632, 1552314, 3)).setOffset(GameCanvas.centerX, GameCanvas.centerY);
                    this.showPopup(notice, true);
                }
                // The reward is cleared whether or not it fit, so each queue entry grants it at
                // most once.
                this.orderRewards[Attributes.getAttr(order, "styleId", -1)] = -1;
            }
        }
        this.updateRank();
    }

    /**
     * Shows piece 1, 2 or 3 of an order and adds its points to score and roundPoints before
     * refreshing the stars.
     */
    private void showPieceScore(Node node, int piece) {
        this.popupLayer.clear();
        int align = 0;
        // Empty (-1) and wrong-style (-2) ratings count as 0 points.
        int points = this.slotScores[piece] > 0 ? this.slotScores[piece] : 0;
        int y = 0;
        // Piece 1 is placed at y 330, piece 2 at 440 and piece 3 at the lowest content line, with
        // anchors 17, 3 and 33.
        switch (piece) {
            case 1:
                y = 330;
                align = 17;
                break;
            case 2:
                y = 440;
                align = 3;
                break;
            case 3:
                y = screenHeight();
                align = 33;
                break;
            default:
                break;
        }
        Resources.getImage((short)307).getWidth();
        String s;
        // The text is the matched attribute list, string 31 for an empty slot or string 32 for a
        // wrong style.
        if (this.slotScores[piece] >= 0) {
            s = this.slotTexts[piece].toString();
        } else if (this.slotScores[piece] == -1) {
            s = GameEngine.getString(31);
        } else {
            s = GameEngine.getString(32);
        }
        // One empty slot makes every piece of the order score 0.
        if (this.hasEmptySlot) {
            points = 0;
        }
        this.showCounter(this.popupLayer, points, null, 150, y, s, align);
        this.score += points;
        this.roundPoints += points;
        this.showStars(node);
    }

    /**
     * Finds the first combo whose attributes are each held by at least one of the order's three
     * items, adds its points and lists its attribute names into sb; returns 0 when none matches,
     * and combos must be loaded.
     */
    private int addSetBonus(Node order, StringBuffer sb) {
        int set;
        int i = 0;
        while (true) {
            if (i >= this.combos.length) {
                set = -1;
                break;
            }
            int matched = 0;
            // Each attribute counts once however many items hold it: combo [a, b] with a on item 1
            // and b on item 3 matches 2 of 2; an empty combo matches at once.
            for (int j = 0; j < this.combos[i].length; j++) {
                for (int k = 1; k < 4; k++) {
                    byte slot;
                    StageInfo info;
                    if ((slot = slotToIndex(k)) > 0 && (info = this.getStageInfoOf(order.findChild(slot))) != null && info.hasAttribute(this.combos[i][j])) {
                        ++matched;
                        break;
                    }
                }
            }
            if (matched >= this.combos[i].length) {
                set = i;
                break;
            }
            i++;
        }
        if (set < 0) {
            return 0;
        }
        short points = this.comboScores[set];
        for (int j = 0; j < this.combos[set].length; j++) {
            if (j != 0) {
                sb.append("\n");
            }
            sb.append(GameEngine.getString(this.combos[set][j] + 90));
        }
        this.roundPoints += points;
        this.score += points;
        this.showStars(order);
        return points;
    }

    private void clearStreak() {
        this.streak = 0;
        this.lastStyle = -1;
        this.updateStreakLabel();
    }

    /**
     * Shows the streak style name with streak + 1, so streak 2 reads "x 3"; with no streak the
     * label is empty.
     */
    private void updateStreakLabel() {
        if (this.lastStyle >= 0) {
            setLabelText(this.streakLabel, new StringBuffer().append(this.styleLabel(this.lastStyle)).append(" x ").append(this.streak + 1).toString());
            return;
        }
        setLabelText(this.streakLabel, "");
    }

    /**
     * Empties the three slots of an order: keep returns the same items to the rack in new holders,
     * otherwise each item is replaced by a fresh random one of its type; a null order does
     * nothing.
     */
    private void returnItems(Node node, boolean keep) {
        if (node != null) {
            for (int i = 1; i < 4; i++) {
                byte slotIndex;
                if ((slotIndex = slotToIndex(i)) > 0) {
                    Node slot;
                    ItemData itemData = getItemData(slot = node.findChild(slotIndex));
                    if (keep) {
                        if (itemData != null) {
                            StageInfo info = StageInfo.get(itemData.itemId);
                            attachNode(this.buildRackHolder(this.rack), this.buildCard(info, true));
                        }
                    } else if (itemData != null) {
                        this.addItem(this.rack, itemData.getType(), null);
                    }
                    // The slot's own sprite is shown again once it is empty.
                    Component border;
                    if ((border = slot.getComponent((byte)13)) != null) {
                        border.setShown(true);
                    }
                    Node content;
                    if ((content = slot.findChild((byte)12)) != null) {
                        content.remove();
                    }
                }
            }
            // The rack list scrolls to its start and recomputes from the rack's current children.
            ListLayout rackList;
            if ((rackList = ListLayout.of(this.rack)) != null) {
                rackList.scrollToStart();
                rackList.refreshFrom(this.rack);
            }
        }
    }

    /**
     * Redraws rack items from their type pools in their existing holders: n 0 redraws every item,
     * n 1 to 3 only items of that type.
     */
    private void replaceRackItems(int n) {
        Node[] children;
        if ((children = this.rack.children()) != null) {
            for (int i = 0; i < children.length; i++) {
                ItemData itemData;
                if ((itemData = getItemData(children[i])) != null) {
                    Node content = children[i].findChild((byte)12);
                    if (n == 0) {
                        byte type = itemData.getType();
                        content.remove();
                        this.addItem(this.rack, type, children[i]);
                        this.rack.update(this.engine);
                    } else if (itemData.getType() == n) {
                        content.remove();
                        this.addItem(this.rack, n, children[i]);
                        this.rack.update(this.engine);
                    }
                }
            }
        }
    }

    private static int indexOf(Node[] array, Node node) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == node) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds an order with a random stage image and the style's example items placed in their
     * slots, sorted by layer; example ids of -1 are skipped and errors print a trace but still
     * return the order.
     */
    private Node buildStyleExample(int style) {
        Node order = this.buildOrder(stageImage(-1));
        try {
            for (int i = 0; i < this.styleExamples[style].length; i++) {
                if (this.styleExamples[style][i] != -1) {
                    Node card = this.buildCard(StageInfo.get(this.styleExamples[style][i]), false);
                    ItemData itemData = (ItemData)card.getComponent((byte)12);
                    Node slot;
                    Component border;
                    if ((border = (slot = order.findChild(slotToIndex(itemData.type))).getComponent((byte)13)) != null) {
                        border.setShown(false);
                    }
                    Node node;
                    // A card already attached elsewhere is detached first; a card already in the
                    // slot is moved to that former parent when one exists.
                    if ((node = card.parent) != null) {
                        node.removeChild(card);
                    }
                    Node worn;
                    if ((worn = slot.findChild((byte)12)) != null) {
                        slot.removeChild(worn);
                        if (node != null) {
                            node.addChild(worn, false, null);
                        }
                        ((ItemData)worn.getComponent((byte)12)).setPlace(card, 1);
                    }
                    slot.addChild(card, false, null);
                    itemData.setPlace(card, 2);
                    card.setOffset(0, 0);
                }
            }
            this.sortSlots(order);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return order;
    }

    /**
     * A full-height rectangle 2 px wide at x, used as an edge line on the intro page.
     */
    private static Node buildBlock(int x, int width) {
        Node block;
        (block = new Node()).setX(x);
        block.addComponent(new Group(0, 20).setRect(2, GameCanvas.height, 685696, true));
        return block;
    }

    /**
     * Advances to the next intro page; past the last it enters help mode on level 0 and play
     * otherwise, and introStyles must be loaded.
     */
    final void showNextIntro() {
        if (++this.introIndex >= this.introStyles.length) {
            this.transition(this.engine.selectedLevel == 0 ? 5 : 1);
            return;
        }
        this.introLayer.clear();
        this.introLayer.setVisible(true);
        // On a 480-wide screen: margin 30 and page width 420, with edge lines at 28, 26, 450 and
        // 452.
        int pageWidth = GameCanvas.width - GameCanvas.width / 8;
        int margin = GameCanvas.width / 16;
        Node background;
        (background = new Node()).addComponent(new Group(0, 20).setRect(GameCanvas.width, GameCanvas.height, 951440, true));
        this.introLayer.addChild(background, false, null);
        Node page;
        (page = new Node()).setX(margin);
        page.addComponent(new Group(0, 20).setRect(GameCanvas.width - (margin << 1), GameCanvas.height, 1344147, true));
        this.introLayer.addChild(page, false, null);
        this.introLayer.addChild(buildBlock(margin - 2, 2), false, null);
        this.introLayer.addChild(buildBlock(margin - 4, 2), false, null);
        this.introLayer.addChild(buildBlock(margin + pageWidth, 2), false, null);
        this.introLayer.addChild(buildBlock(margin + pageWidth + 2, 2), false, null);
        // The example order starts a tenth of the page width in from the page's left edge: 240 -
        // 210 + 42 = 72 on a 480 screen.
        int orderX = GameCanvas.centerX - (pageWidth >> 1) + pageWidth / 10;
        // The header band's centre sits at half of top, which is four font heights.
        int top = GameEngine.fonts[1].getHeight() << 2;
        Node header;
        (header = new Node()).setOffset(GameCanvas.centerX, top / 2);
        int headerWidth = pageWidth - GameCanvas.width / 8;
        header.addComponent(new Group().setRect(headerWidth, GameEngine.fonts[1].getHeight() << 1, 807005, true));
        short style = this.introStyles[this.introIndex];
        TextPainter title;
        (title = new TextPainter(GameEngine.getString(style + 59), (byte)1, 0, 3)).setWidth(headerWidth);
        title.layout();
        header.addComponent(title);
        this.introLayer.addChild(header, false, null);
        this.introLayer.addChild(this.buildStyleExample(this.introStyles[this.introIndex]).setOffset(orderX, top), false, null);
        StringBuffer buffer = new StringBuffer();
        for (int j = 0; j < this.styleAttributes[this.introStyles[this.introIndex]].length; j++) {
            if (j != 0) {
                buffer.append("\n");
            }
            buffer.append(GameEngine.getString(this.styleAttributes[this.introStyles[this.introIndex]][j] + 90));
        }
        // The attribute list fills the height left below top, minus 152.
        int textHeight = GameCanvas.height - 152 - top;
        Node description = buildTextPanel(buffer.toString(), -1, -1, (byte)0, null, (byte)1, 5, pageWidth / 2 + 40, textHeight, 16777215, 0, 6)
                .setOffset(GameCanvas.centerX + 80, top + (textHeight >> 1));
        this.introLayer.add(description);
    }

    static Node getSelected(Node node) {
        ListLayout hud;
        if ((hud = ListLayout.of(node)) != null) {
            return hud.selected;
        }
        return null;
    }

    public TowerGameScreen() {
    }

    /**
     * Flags 3 mean no on-screen buttons and a box shrunk to the text, so strings 8 and 9 go on the
     * soft keys instead.
     */
    public static Node buildMessage(int textId, NodeListener listener) {
        return buildTextBox(GameEngine.getString(textId), 8, 9, (byte) 37, listener, (byte) 1, 3, 1069072, 14737632, 3);
    }

    /**
     * Width is five sixths of the screen or twice the width of image 13, whichever is larger;
     * height is the screen minus the larger of a sixth or 160: a 480x640 screen gives at least 400
     * by 480.
     */
    public static Node buildTextBox(String text, int leftTextId, int rightTextId, byte kind, NodeListener listener, byte font, int flags, int fillColor, int borderColor, int align) {
        return buildTextPanel(text, leftTextId, rightTextId, kind, listener, font, flags,
                Math.max(GameCanvas.width - GameCanvas.width / 6, Resources.getImage((short)13).getWidth() << 1),
                GameCanvas.height - Math.max(GameCanvas.height / 6, 160), fillColor, borderColor, align);
    }

    /**
     * Without flag 2 the height is maxHeight as given; with it, the box fits the text plus one
     * line and the button, capped at maxHeight but never under five lines: font 20, text 60,
     * button 40 give 140.
     */
    public static int fitHeight(String text, byte font, int flags, int width, int maxHeight) {
        // flag 2 shrinks the box to the text
        if ((flags & 2) != 0) {
            int buttonHeight = Resources.getImageHeight((short)13);
            boolean noButtons = (flags & 1) != 0;
            int min = Math.min(GameEngine.fonts[font].textHeight(text, width) + GameEngine.fonts[font].getHeight() + (noButtons ? 0 : buttonHeight), maxHeight);
            maxHeight = Math.max(GameEngine.fonts[font].getHeight() * 5 + (noButtons ? 0 : buttonHeight), min);
        }
        return maxHeight;
    }

    public static Node buildTextPanel(String text, int leftTextId, int rightTextId, byte kind, NodeListener listener, byte font, int flags,
            int width, int maxHeight, int fillColor, int borderColor, int align) {
        int buttonHeight = Resources.getImageHeight((short)13);
        boolean noButtons = (flags & 1) != 0;
        int height = fitHeight(text, font, flags, width, maxHeight);
        Node dialog = new Node(kind);
        // Flag 4 leaves out the box, its edge icons and the soft-key labels.
        if ((flags & 4) == 0) {
            Group box = new Group();
            box.style = 3;
            box.size.width = width;
            box.size.height = height;
            box.borderColor = borderColor;
            box.fillColor = fillColor;
            dialog.addComponent(box);
        }
        dialog.setOffset(GameCanvas.centerX, GameCanvas.centerY);
        // Flag 0x40 puts a single kind-35 button under the text and takes priority over flag 1;
        // otherwise flag 1 uses soft keys and neither flag gives two buttons, kinds 33 and 34, a
        // quarter width left and right of centre.
        if ((0x40 & flags) != 0) {
            Node buttons;
            (buttons = new Node(kind)).setSelected(true);
            Node okButton;
            (okButton = buildButton(leftTextId >= 0 ? GameEngine.getString(leftTextId) : "", (byte) 35, 0, height / 2, new short[]{13, 14, 14}, listener, 33, (byte) 1))
                    .setSelected(true);
            buttons.addChild(okButton, false, null);
            dialog.addChild(buttons, false, null);
        } else if (noButtons) {
            if ((4 & flags) == 0) {
                GameEngine.getInstance().showButtonLabels(leftTextId, rightTextId);
            }
        } else {
            Node buttons;
            (buttons = new Node(kind)).addComponent(new ListLayout((byte) 0));
            buttons.setSelected(true);
            Node leftButton = buildButton(leftTextId >= 0 ? GameEngine.getString(leftTextId) : "", (byte) 33, -width / 4, height / 2, new short[]{13, 14, 14}, listener, 33, (byte) 1);
            buttons.addChild(leftButton, false, null);
            Node rightButton = buildButton(rightTextId >= 0 ? GameEngine.getString(rightTextId) : "", (byte) 34, width / 4, height / 2, new short[]{13, 14, 14}, listener, 33, (byte) 1);
            buttons.addChild(rightButton, false, null);
            dialog.addChild(buttons, false, null);
        }
        // The text area is shifted up by half a button and sized to the box minus an eighth of its
        // height and the button height; flag 0x20 turns on wrapping.
        Node body;
        (body = buildTextNode(text, (byte) 14, 0, -(noButtons ? 0 : buttonHeight >> 1), align, font, width, height - ((height >> 3) + (noButtons ? 0 : buttonHeight)),
                (0x20 & flags) != 0)).setSelected(true);
        dialog.addChild(body, false, null);
        // Flag 0x10 adds icon 5 at the top edge.
        if ((0x10 & flags) != 0) {
            dialog.addChild(buildIconNode((short) 5, 0, -(height / 2), 40, 0, (byte) 0), false, null);
        }
        if ((4 & flags) == 0) {
            Node topEdge = (Node) buildIconNode((short) 3, 0, -(height / 2), 33, 0, (byte) 41).setActive(false);
            dialog.addChild(topEdge, false, null);
            Node bottomEdge = (Node) buildIconNode((short) 0, 0, height / 2, 17, 0, (byte) 42).setActive(false);
            dialog.addChild(bottomEdge, false, null);
        }
        return dialog;
    }

    /**
     * For a dialog button the grandparent is the dialog, since buttons sit in a row node inside
     * it.
     */
    private static Node findSlotParent(Node node) {
        if (node != null) {
            return node.parent.parent;
        }
        return null;
    }

    /**
     * Builds a button with normal, focused and pressed children (kinds 4, 2, 3) showing images 0,
     * 1 and 2, all owned by a ButtonHandler that forwards to listener.
     */
    public static Node buildButton(String text, byte kind, int x, int y, short[] images, NodeListener listener, int anchor, byte font) {
        Node button = new Node(kind);
        ButtonHandler handler = new ButtonHandler();
        button.addComponent(handler);
        button.setX(x);
        button.setY(y);
        Node normal;
        (normal = new Node((byte) 4)).addComponent(new Sprite(images[0], 0, anchor).setOwner(handler));
        Node focused;
        (focused = new Node((byte) 2)).addComponent(new Sprite(images[1], 0, anchor).setOwner(handler));
        Node pressed;
        (pressed = new Node((byte) 3)).addComponent(new Sprite(images[2], 0, anchor).setOwner(handler));
        button.addChild(normal, false, null);
        button.addChild(focused, false, null);
        button.addChild(pressed, false, null);
        if (text != null) {
            Node label;
            (label = new Node((byte) 5)).addComponent(new TextPainter(text, font, 0));
            // With a bottom anchor the label is raised by half the normal image's height.
            if ((anchor & Graphics.BOTTOM) != 0) {
                label.setY(-Resources.getImage(images[0]).getHeight() / 2);
            }
            button.addChild(label, false, null);
        }
        handler.listener = listener;
        return button;
    }

    /**
     * Changes the image of node's sprite (component 13) if it has one; a null node returns null.
     */
    public static Sprite setSpriteImage(Node node, short image) {
        if (node == null) {
            return null;
        }
        Sprite sprite;
        if ((sprite = (Sprite) node.getComponent((byte) 13)) != null) {
            sprite.setImage(image);
        }
        return sprite;
    }

    public static Node setButtonImages(Node node, short[] images) {
        setSpriteImage(node.findChild((byte) 4), images[0]);
        setSpriteImage(node.findChild((byte) 2), images[1]);
        setSpriteImage(node.findChild((byte) 3), images[2]);
        return node;
    }

    /**
     * Marks the painter dirty so the new text is laid out again; node must not be null.
     */
    public static TextPainter setLabelText(Node node, String text) {
        TextPainter painter;
        if ((painter = (TextPainter) node.getComponent((byte) 14)) != null) {
            painter.text = text;
            painter.dirty = true;
        }
        return painter;
    }

    static Node buildLabelNode(String text, byte kind, int x, int y, int align, byte font) {
        return buildTextNode(text, kind, x, y, align, (byte) 1, -1, -1, false);
    }

    /**
     * Both sizes non-negative give a bounded text area, a positive width alone sets only the
     * width, and otherwise the text is unbounded.
     */
    static Node buildTextNode(String text, byte kind, int x, int y, int align, byte font, int width, int height, boolean wrap) {
        Node node;
        (node = new Node(kind)).setOffset(x, y);
        if (width >= 0 && height >= 0) {
            node.addComponent(new TextPainter(text, font, 0, align).setWidth(width).setHeight(height).setWrap(wrap));
        } else if (width > 0) {
            node.addComponent(new TextPainter(text, font, 0, align).setWidth(width).setWrap(wrap));
        } else {
            node.addComponent(new TextPainter(text, font, 0, align).setWrap(wrap));
        }
        return node;
    }

    static Node buildIcon(short image, int x, int y, int anchor, int frame) {
        return buildIconNode(image, x, y, anchor, 0, (byte) 0);
    }

    static Node buildIconNode(short image, int x, int y, int anchor, int frame, byte kind) {
        Node node;
        (node = new Node(kind)).addComponent(new Sprite(image, frame, anchor));
        node.setOffset(x, y);
        return node;
    }
}
