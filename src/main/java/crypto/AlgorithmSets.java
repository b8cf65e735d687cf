package crypto;

import java.util.HashSet;

/**
 * The set is built once, when the class is first initialized; Java class initialization finishes
 * before any other thread can read the field.
 */
public abstract class AlgorithmSets {
    public static final HashSet algorithms;

    static {
        HashSet encodings = new HashSet();
        HashSet otherEncodings = new HashSet();
        algorithms = new HashSet<>();
        encodings.add(encodingids.EncodingIds.encoding);
        encodings.add(extraencodingids.ExtraEncodingIds.firstEncoding);
        encodings.add(extraencodingids.ExtraEncodingIds.secondEncoding);
        encodings.add(extraencodingids.ExtraEncodingIds.thirdEncoding);
        encodings.add(extraencodingids.ExtraEncodingIds.fourthEncoding);
        otherEncodings.add(encodingids.EncodingIds.secondOtherEncoding);
        otherEncodings.add(encodingids.EncodingIds.firstOtherEncoding);
        otherEncodings.add(extraencodingids.ExtraEncodingIds.fifthOtherEncoding);
        otherEncodings.add(extraencodingids.ExtraEncodingIds.firstOtherEncoding);
        otherEncodings.add(extraencodingids.ExtraEncodingIds.sixthOtherEncoding);
        otherEncodings.add(extraencodingids.ExtraEncodingIds.secondOtherEncoding);
        otherEncodings.add(extraencodingids.ExtraEncodingIds.seventhOtherEncoding);
        otherEncodings.add(extraencodingids.ExtraEncodingIds.thirdOtherEncoding);
        otherEncodings.add(extraencodingids.ExtraEncodingIds.eighthOtherEncoding);
        otherEncodings.add(extraencodingids.ExtraEncodingIds.fourthOtherEncoding);
        // Insertion order has no effect, since a HashSet keeps no order and ignores an id added
        // twice.
        algorithms.add(algorithmids.AlgorithmIds.secondAlgorithm);
        algorithms.add(algorithmids.AlgorithmIds.firstAlgorithm);
        algorithms.add(extraalgorithmids.ExtraAlgorithmIds.thirdAlgorithm);
        algorithms.add(extraalgorithmids.ExtraAlgorithmIds.fourthAlgorithm);
        algorithms.add(extraalgorithmids.ExtraAlgorithmIds.firstAlgorithm);
        algorithms.add(extraalgorithmids.ExtraAlgorithmIds.secondAlgorithm);
    }
}
