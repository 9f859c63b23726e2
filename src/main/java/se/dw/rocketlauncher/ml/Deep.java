/*
 * Trains a Weka random forest on usage data from RealmHelper and ranks class labels by probability
 * for a given hour and weekday. predict first looks in a SharedPreferences cache keyed by hour and
 * day. On a miss it loads the serialized model, or trains a new one, encodes the time as four sine
 * and cosine values, and reads one probability per label from the forest. Training runs k-fold
 * cross-validation for an accuracy figure, rebuilds the model on all rows, clears the cache, and
 * writes the model and its training text under cache/weka in the app files folder. predict rereads
 * that saved training text to rebuild its attribute header.
 */
package se.dw.rocketlauncher.ml;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.dw.rocketlauncher.App;
import se.dw.rocketlauncher.persistance.RealmHelper;

import weka.classifiers.Classifier;
import weka.classifiers.evaluation.Evaluation;
import weka.classifiers.evaluation.NominalPrediction;
import weka.classifiers.trees.RandomForest;
import weka.core.DenseInstance;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;

public class Deep {
    /**
     * Base file name shared by the .model and .csv files, which are written by saveModel and read
     * by loadModel, loadTrainingData, hasModel and getLastTrainDate.
     */
    static String name = "testing";

    public static void main(String[] args) {

    }

    /**
     * Pairs a class label with its predicted probability, a fraction from 0 to 1. Sorting puts the
     * highest probability first.
     */
    public static class Prediction implements Comparable {
        String name;
        double percent;

        public Prediction(String s) {
            //parse from the ";;;"-separated form written by save()
            this.name = s.split(";;;")[0];
            // Throws ArrayIndexOutOfBoundsException if the text has no ";;;", or
            // NumberFormatException if the part after it is not a number.
            this.percent = Double.parseDouble(s.split(";;;")[1]);
        }

        public Prediction(String name, double percent) {
            this.name = name;
            this.percent = percent;
        }

        public double getPercent() {
            return this.percent;
        }

        @Override
        public int compareTo(@NonNull Object o) {
            // Compares in descending order by scaling the probability difference by 10000 and
            // truncating it to an int. For this 0.30 and other 0.45, the result is about 1500,
            // which is positive, so this sorts after other. Differences below 0.0001 truncate to 0
            // and count as equal.
            return (int) (((((Prediction) o).getPercent() * 100) - this.percent * 100) * 100);
        }

        @Override
        public String toString() {
            // Shows the probability as a percentage with two decimals, so 0.1234 prints as "name
            // 12.34%".
            DecimalFormat df = new DecimalFormat("#0.00");
            return this.name + " " + df.format(this.percent * 100) + "%";
        }

        public String getIdentifier() {
            return this.name;
        }

        public String save() {
            return this.name + ";;;" + this.percent;
        }
    }

    public static String prepareData() {
        return prepareData(30);
    }

    public static String prepareData(int trainDays) {
        RealmHelper helper = new RealmHelper();
        long ms = System.currentTimeMillis();
        // Rounds days up to whole weeks: 30 days gives 36/7 = 5, 7 gives 1, 8 gives 2.
        String trainData = helper.getTrainingData((trainDays + 6) / 7);
        long took = System.currentTimeMillis() - ms;
        Log.i("Deep", "Training data (" + trainDays + "d) in " + took + "ms");
        return trainData;
    }

    /**
     * seconds_late moves the clock ahead before reading the hour (0–23) and Calendar's DAY_OF_WEEK
     * (1 for Sunday to 7 for Saturday).
     */
    public static List<Prediction> predict(int max_numbers, long seconds_late) throws Exception {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(System.currentTimeMillis() + seconds_late * 1000));
        return predict(max_numbers, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.DAY_OF_WEEK));
    }

    public static List<Prediction> predict(int max_numbers) throws Exception {
        return predict(max_numbers, 0);
    }

    public static List<Prediction> predict(int max_numbers, int hour, int day) throws Exception {
        //Check the cache
        ArrayList<Prediction> predictions = cacheGet(day, hour);
        // Cached entries come back from an unordered set, so they are sorted again before being
        // sliced.
        if (predictions.size() > 0) {
            Collections.sort(predictions);
            return predictions.subList(0, Math.min(max_numbers, predictions.size()));
        }

        Classifier model = null;
        try {
            // Any load failure, such as a missing file, is printed and falls through to training a
            // fresh model.
            model = Deep.loadModel(name);
            System.out.println("Loaded model");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (model == null) {
            // trainModel also clears the prediction cache and writes both files, so the
            // loadTrainingData call below can find them.
            model = trainModel().model;
        }
        double v, w, x, y;

        // Encode day and hour as points on a circle so that adjacent values stay close
        Instance i = new DenseInstance(4);
        // 3.14 stands in for pi, so day 7 lands just short of a full turn, next to day 1. Day 4
        // gives about 3.589 rad, which makes sin about -0.43 and cos about -0.90.
        double radians = 2 * 3.14 * (day) / 7;
        v = Math.sin(radians);
        w = Math.cos(radians);
        // Hour 0 maps to 0 rad and hour 23 to 6.02 rad, one step before it, so late night and
        // midnight stay neighbours.
        radians = 2 * 3.14 * hour / 24;
        x = Math.sin(radians);
        y = Math.cos(radians);
        // The four values go in as day sine, day cosine, hour sine, hour cosine. This order must
        // match the attribute order of the training data.
        i.setValue(0, v);
        i.setValue(1, w);
        i.setValue(2, x);
        i.setValue(3, y);
        // The saved training text is parsed again only for its header. clear() drops the rows but
        // keeps the attributes, so the class labels come from the data the model was trained on.
        // loadTrainingData throws if the .csv file is missing.
        StringReader s = new StringReader(Deep.loadTrainingData(name));

        Instances ds = new Instances(s);
        ds.clear();
        ds.add(i);
        // Linking the instance to the header and marking the last attribute as the class lets the
        // classifier interpret the values.
        i.setDataset(ds);
        ds.setClassIndex(ds.numAttributes() - 1);

        predictions = new ArrayList<>();

        // The chosen class is only logged. The distribution holds one probability per class label,
        // in the header's label order, so index y1 matches classAttribute().value(y1).
        double predictionIndex = model.classifyInstance(i);
        double[] prediction = model.distributionForInstance(i);

        String predictionValue = ds.classAttribute().value((int) predictionIndex);
        System.out.println("The predicted value: " + predictionValue);
        for (int y1 = 0; y1 < prediction.length; y1++) {
            Prediction p = new Prediction(ds.classAttribute().value(y1), prediction[y1]);
            predictions.add(p);
        }
        Collections.sort(predictions);

        for (int i1 = 0; i1 < 5 && i1 < predictions.size(); i1++) {
            System.out.println("Candidate " + predictions.get(i1).name + " " +
                    predictions.get(i1).percent + "%");
        }
        //Put in cache

        cacheAdd(day, hour, predictions);
        return predictions.subList(0, Math.min(max_numbers, predictions.size()));
    }

    private static ArrayList<Prediction> cacheGet(int day, int hour) {
        ArrayList<Prediction> predictions = new ArrayList<>();
        SharedPreferences prefs = App.get().getSharedPreferences("weka_cache", Context.MODE_PRIVATE);
        // The key is "hour,day", so hour 14 on day 3 is "14,3". A missing key gives an empty set,
        // which predict treats as a cache miss.
        Set<String> list = prefs.getStringSet(hour + "," + day, new HashSet<String>());
        for (String s : list) {
            predictions.add(new Prediction(s));
        }
        return predictions;
    }

    private static void cacheClear() {
        SharedPreferences prefs = App.get().getSharedPreferences("weka_cache", Context.MODE_PRIVATE);
        prefs.edit().clear().apply();
    }

    private static void cacheAdd(int day, int hour, ArrayList<Prediction> predictions) {
        SharedPreferences prefs = App.get().getSharedPreferences("weka_cache", Context.MODE_PRIVATE);
        Set<String> ser = new HashSet<>();
        for (Prediction p : predictions) {
            ser.add(p.save());
        }
        // Replaces the whole set for this key. apply writes it in the background.
        prefs.edit().putStringSet(hour + "," + day, ser).apply();
    }


    public static ModelHolder trainModel() throws Exception {
        // Uses defaults of 30 days of data, 30 trees, 2 features per split and depth 3.
        return trainModel(30, 30, 2, 3);
    }

    public static ModelHolder trainModel(int trainDays, int numTrees, int numFeatures, int maxDepth) throws Exception {
        // Clearing first keeps predict from serving rankings made by the previous model.
        cacheClear();

        RandomForest rf = new RandomForest();
        rf.setNumTrees(numTrees);
        rf.setNumFeatures(numFeatures);
        rf.setMaxDepth(maxDepth);
        rf.setPrintTrees(true);
        // The fixed seed makes the same training text produce the same forest.
        rf.setSeed(1);

        String trainData = prepareData(trainDays);

        ModelHolder holder = Deep.trainClassifier(rf, trainData);

        //Save model
        saveModel(holder.model, trainData, name);
        return holder;
    }

    /**
     * Builds the passed classifier on trainingSet, which replaces whatever it had learned, then
     * scores it on testingSet. Evaluation takes its header from trainingSet.
     */
    public static Evaluation classify(Classifier model, Instances trainingSet, Instances testingSet) throws Exception {

        Evaluation evaluation = new Evaluation(trainingSet);
        model.buildClassifier(trainingSet);
        evaluation.evaluateModel(model, testingSet);
        return evaluation;

    }

    public static double calculateAccuracy(FastVector predictions) {

        double correct = 0;
        for (int i = 0; i < predictions.size(); i++) {
            NominalPrediction np = (NominalPrediction) predictions.elementAt(i);
            if (np.predicted() == np.actual()) {
                correct++;
            }
        }
        // Returns the percentage of correct predictions across all folds: 45 right out of 60 gives
        // 75.0. An empty vector gives 0.0/0, which is NaN.
        return 100 * correct / predictions.size();
    }

    public static Instances[][] crossValidationSplit(Instances data, int numberOfFolds) {
        // Row 0 holds each fold's training part and row 1 its matching test part, both indexed by
        // fold number.
        Instances[][] split = new Instances[2][numberOfFolds];

        for (int i = 0; i < numberOfFolds; i++) {
            split[0][i] = data.trainCV(numberOfFolds, i);
            split[1][i] = data.testCV(numberOfFolds, i);

        }
        return split;

    }

    public static boolean hasModel() {
        // Only checks that the file exists. It does not check that it can be read or deserialized.
        File file = new File(App.get().getFilesDir() + "/cache/weka/" + name + ".model");
        return file.exists();
    }

    /**
     * Reads the classifier back with Java deserialization. A missing file makes the
     * FileInputStream constructor throw.
     */
    public static Classifier loadModel(String s) throws Exception {
        File file = new File(App.get().getFilesDir() + "/cache/weka/" + s + ".model");
        FileInputStream fin = new FileInputStream(file);
        ObjectInputStream ois = new ObjectInputStream(fin);
        final Classifier model = (Classifier) ois.readObject();
        ois.close();
        return model;
    }

    public static String loadTrainingData(String s) throws Exception {
        File file = new File(App.get().getFilesDir() + "/cache/weka/" + s + ".csv");
        FileInputStream fin = new FileInputStream(file);
        ObjectInputStream ois = new ObjectInputStream(fin);
        final String trainData = (String) ois.readObject();
        ois.close();
        return trainData;
    }

    /**
     * Returns 0 when no model exists, otherwise the model file's modified time in milliseconds,
     * which saveModel sets right after writing.
     */
    public static long getLastTrainDate() {
        File file = new File(App.get().getFilesDir() + "/cache/weka/" + name + ".model");
        if (!file.exists()) {
            return 0;
        }
        return file.lastModified();
    }

    private static void saveModel(Classifier model, String trainData, String s) throws Exception {
        File file = new File(App.get().getFilesDir() + "/cache/weka/" + s + ".model");
        File file2 = new File(App.get().getFilesDir() + "/cache/weka/" + s + ".csv");
        // mkdirs on the model path creates the parent folders plus a folder named like the model
        // file. The delete that follows removes that empty folder, or an older model file, so the
        // stream below can create the file.
        file.mkdirs();
        if (file.exists()) {
            file.delete();
        }

        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(file));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        oos.writeObject(model);
        oos.flush();
        oos.close();
        file.setLastModified(System.currentTimeMillis());

        oos = null;
        try {
            // The training text is stored as a serialized String object, not as plain CSV, which
            // is why loadTrainingData reads it with ObjectInputStream.
            oos = new ObjectOutputStream(new FileOutputStream(file2));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        oos.writeObject(trainData);
        oos.flush();
        oos.close();
        file2.setLastModified(System.currentTimeMillis());
    }

    public static ModelHolder trainClassifier(Classifier model, String trainData) throws Exception {

        long ms = System.currentTimeMillis();

        // Counts every line, including header lines, splitting on CRLF, CR or LF. This count
        // drives the fold number below.
        int numberOfRows = trainData.split("\r\n|\r|\n").length;

        Instances data = new Instances(new StringReader(trainData));

        data.setClassIndex(data.numAttributes() - 1);

        //One cross-validation fold per 2500 rows, at least two folds
        int trainDataSplits = Math.max(numberOfRows / 2500, 2);
        System.out.println("Number of lines:" + numberOfRows + ", split into " + trainDataSplits + " groups");
        // For example, 12600 lines give 12600/2500 = 5 folds, while 3000 lines give max(1, 2) = 2
        // folds.
        Instances[][] split = crossValidationSplit(data, trainDataSplits);

        Instances[] trainingSplits = split[0];
        Instances[] testingSplits = split[1];

        FastVector predictions = new FastVector();

        // Each fold rebuilds the same model object on that fold's training part. The predictions
        // from every fold are pooled for the accuracy figure.
        for (int i = 0; i < trainingSplits.length; i++) {
            Evaluation validation = classify(model, trainingSplits[i], testingSplits[i]);
            predictions.appendElements(validation.predictions());
        }
        // The model handed back is built on all rows, not on the last fold's part.
        model.buildClassifier(data);
        // Accuracy comes only from the cross-validation predictions, not from the final build on
        // all rows.
        double accuracy = calculateAccuracy(predictions);
        System.out.println("Training took " + (System.currentTimeMillis() - ms) + "ms");

        ModelHolder holder = new ModelHolder();
        holder.setModel(model);
        holder.setAccuracy(accuracy);
        holder.setSplits(trainDataSplits);
        holder.setNumDataRows(numberOfRows);
        // Measured again here, so it covers cross-validation, the full rebuild and the accuracy
        // calculation.
        holder.setTrainTime(System.currentTimeMillis() - ms);
        System.out.println(holder);
        return holder;
    }

    /**
     * Carries the trained classifier together with its cross-validated accuracy, fold count, row
     * count and training time from trainClassifier.
     */
    public static class ModelHolder {
        Classifier model;
        double accuracy;
        private int splits;
        private int numDataRows;
        private long trainTime;

        public void setModel(Classifier model) {
            this.model = model;
        }

        @Override
        public String toString() {
            // Accuracy is already a percentage, so 75.0 prints as "75.00%". The forest settings
            // and training figures are added only when the model is a RandomForest.
            String s = "Accuracy of " + model.getClass().getSimpleName() + ": " + String.format("%.2f%%", accuracy);
            if (model instanceof RandomForest) {
                s += "\nNumTrees:" + ((RandomForest) model).getNumTrees();
                s += "\nNumFeatures:" + ((RandomForest) model).getNumFeatures();
                s += "\nmaxDepth:" + ((RandomForest) model).getMaxDepth();
                s += "\ntraining Data Rows:" + numDataRows;
                s += "\ntrainDataSplits:" + splits;
                s += "\ntrainTime:" + trainTime + "ms";
                s += "\nFeature importance??:\n\n";
            }
            return s;
        }

        public void setAccuracy(double accuracy) {
            this.accuracy = accuracy;
        }

        public void setSplits(int splits) {
            this.splits = splits;
        }

        public void setNumDataRows(int numDataRows) {
            this.numDataRows = numDataRows;
        }

        public void setTrainTime(long ms) {
            this.trainTime = ms;
        }
    }
}
