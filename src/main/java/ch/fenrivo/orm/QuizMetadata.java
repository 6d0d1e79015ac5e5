/*
 * Keeps per-quiz-set answer counts in the QuizMetadata table, keyed by a caller-supplied quizSetId
 * rather than a generated id. The package-private no-argument constructor is the one ORMLite uses,
 * and it switches off auto-create-by-change. The public constructors call super() instead, leaving
 * that setting at its base default. Every setter calls dataChange after writing its field.
 */
package ch.fenrivo.orm;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "QuizMetadata")
public class QuizMetadata extends SMDBManagedObject<Integer, QuizMetadata> {
	public final static int DEFAULT_QUIZ_SET_ID = 0;
	public static final String DBID_FIELD_NAME = "id";

    @DatabaseField(columnName = DBID_FIELD_NAME, id = true)
	private int quizSetId;
	@DatabaseField
	private int totalNumberOfQuestions;
	@DatabaseField
	private int numberOfCorreclyAnsweredQuestions;
	@DatabaseField
	private int numberOfAnsweredQuestions;
	@DatabaseField
	private int correctRatio;
	
	/**
	 * No-argument constructor for OrmLite.
	 */
	QuizMetadata() {
        // Instances rebuilt from database rows pass through here, so for them a change alone does
        // not trigger auto-creation.
        setAutoCreateByChange(false);
	}

	public QuizMetadata(int quizSetId) {
		// Starts every counter and the ratio at 0 for the given quiz set.
		this(quizSetId, 0, 0, 0, 0);
	}

	public QuizMetadata(int quizSetId, int totalNumberOfQuestions, int numberOfCorreclyAnsweredQuestions, int numberOfAnsweredQuestions,
			int correctRatio) {
		super();
		this.quizSetId = quizSetId;
		this.totalNumberOfQuestions = totalNumberOfQuestions;
		this.numberOfCorreclyAnsweredQuestions = numberOfCorreclyAnsweredQuestions;
		this.numberOfAnsweredQuestions = numberOfAnsweredQuestions;
		this.correctRatio = correctRatio;
	}

	@Override
	protected int getDBId() {
		return quizSetId;
	}

	@Override
	public QuizMetadata getSelf() {
		return this;
	}

	public int getQuizSetId() {
		return quizSetId;
	}

	/**
	 * Changing the id changes which row this object maps to.
	 */
	public void setQuizSetId(int quizSetId) {
		this.quizSetId = quizSetId;
        this.dataChange();
	}

	public int getTotalNumberOfQuestions() {
		return totalNumberOfQuestions;
	}

	public void setTotalNumberOfQuestions(int totalNumberOfQuestions) {
		this.totalNumberOfQuestions = totalNumberOfQuestions;
        this.dataChange();
	}

	public int getNumberOfCorreclyAnsweredQuestions() {
		return numberOfCorreclyAnsweredQuestions;
	}

	public void setNumberOfCorreclyAnsweredQuestions(int numberOfCorreclyAnsweredQuestions) {
		this.numberOfCorreclyAnsweredQuestions = numberOfCorreclyAnsweredQuestions;
        this.dataChange();

	}

	public int getNumberOfAnsweredQuestions() {
		return numberOfAnsweredQuestions;
	}

	public void setNumberOfAnsweredQuestions(int numberOfAnsweredQuestions) {
		this.numberOfAnsweredQuestions = numberOfAnsweredQuestions;
        this.dataChange();

	}

	public int getCorrectRatio() {
		return correctRatio;
	}

	public void setCorrectRatio(int correctRatio) {
		this.correctRatio = correctRatio;
        this.dataChange();

	}
}
