/*
 * Connects to the fitness services of Google Play services while the screen is visible. Once
 * connected, it writes a one-hour step-count sample and reads back a week of daily step totals.
 * onCreate builds the API client and onStart connects it. The connection callbacks then either run
 * the write and read work in onConnected or, on failure, launch a sign-in resolution whose reply
 * arrives in onActivityResult and leads to a reconnect. onStop detaches this activity as a sensor
 * listener and disconnects once that removal succeeds.
 */
package com.evvivo.ibraceletplus.rungps.theme.premier;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evvivo.ibraceletplus.rungps.BleFragmentActivity;
import com.evvivo.ibraceletplus.rungps.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Value;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.OnDataPointListener;
import com.google.android.gms.fitness.request.SensorRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own listener for sensor data points and for connection success, suspension and
 * failure, so every client callback lands back in this activity.
 */
public class GoogleFitActivity extends BleFragmentActivity implements OnDataPointListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "GoogleFit";
    private static final int REQUEST_OAUTH = 1;
    private static final String AUTH_PENDING = "auth_state_pending";
    /**
     * Keeps a second sign-in resolution from being launched while one is already showing; set just
     * before the resolution starts and cleared when its reply reaches onActivityResult.
     */
    private boolean authInProgress = false;
    /**
     * Built in onCreate, so onStart, onStop and every callback depend on onCreate having run
     * first.
     */
    private GoogleApiClient mApiClient;

    public GoogleFitActivity() {
    }

    protected void onStart() {
        super.onStart();
        // Pairs with the disconnect in onStop; the outcome arrives later through onConnected or
        // onConnectionFailed.
        this.mApiClient.connect();
        Log.e("GoogleFit", "connecting");
    }

    protected void onStop() {
        super.onStop();
        // If the client never connected, no listener was added, so there is nothing to remove or
        // disconnect.
        if (!mApiClient.isConnected()) {
            return;
        }
        // Removing this activity as a sensor listener is asynchronous; the disconnect waits in the
        // callback so the removal completes on a live connection.
        PendingResult<Status> pendingResult = Fitness.SensorsApi.remove(mApiClient, this);
        pendingResult.setResultCallback(new ResultCallback<Status>() {
            public void onResult(Status status) {
                if (status.isSuccess()) {
                    GoogleFitActivity.this.mApiClient.disconnect();
                }

            }
        });
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        bStopService = false;
        this.setContentView(R.layout.google_fit_activity);
        
        LinearLayout back = (LinearLayout) findViewById(R.id.llBack);
        back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GoogleFitActivity.this.finish();
				
			}
		});
        
        if (savedInstanceState != null) {
            // Reads the pending-sign-in flag from saved state when there is one; getBoolean yields
            // false if the key is absent.
            this.authInProgress = savedInstanceState.getBoolean("auth_state_pending");
        }

        // The client requests sensor, history and recording access plus the activity write scope,
        // which is what the sign-in resolution asks the user to grant, and reports connection
        // events to this activity.
        this.mApiClient = (new GoogleApiClient.Builder(this))
        		.addApi(Fitness.SENSORS_API)
        		.addApi(Fitness.HISTORY_API)
                .addApi(Fitness.RECORDING_API)
                .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
                .addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        Log.e("GoogleFit", "build");

    }

    public void onConnectionFailed(@NonNull ConnectionResult cr) {
        // Only the first failure launches a resolution; further failures while it is open are just
        // logged.
        if (!this.authInProgress) {
            try {
                this.authInProgress = true;
                // Request code 1 equals REQUEST_OAUTH, which is how onActivityResult recognises
                // this reply.
                cr.startResolutionForResult(this, 1);
            } catch (IntentSender.SendIntentException e) {
                ;
            }
        } else {
            Log.e("GoogleFit", "authInProgress");
        }

    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_OAUTH) {
            authInProgress = false;
            // -1 is Activity.RESULT_OK: access was granted, so connect again unless a connect is
            // already under way or complete, which avoids a duplicate call.
            if (resultCode == -1) {
                if (!mApiClient.isConnecting() && !mApiClient.isConnected()) {
                    mApiClient.connect();
                }
            } else if (resultCode == 0) {
                finish();
                Log.e(TAG, "RESULT_CANCELED");
            }
        } else {
            Log.e(TAG, "requestCode NOT request_oauth");
        }

    }

    public void onConnected(@Nullable Bundle arg0) {
        Log.e("GoogleFit", "onConnected ...");
        
        
     // Create a data source
        Calendar cal = Calendar.getInstance();
        Date now = new Date();
        cal.setTime(now);
        // The step window is the hour ending now: if now is 10:00, endTime is 10:00 and startTime
        // 09:00.
        long endTime = cal.getTimeInMillis();
        cal.add(Calendar.HOUR_OF_DAY, -1);
        long startTime = cal.getTimeInMillis();
        // The source is identified by this app's package and a stream name and marked raw, so the
        // inserted point is attributed to this app.
        DataSource dataSource = new DataSource.Builder()
            .setAppPackageName(this.getApplicationContext().getPackageName())
            .setStreamName("Googlefit - step count")
            .setDataType(DataType.AGGREGATE_STEP_COUNT_DELTA)
            .setType(DataSource.TYPE_RAW)
            .build();

        DataSet dataset = DataSet.create(dataSource);
        // For each data point, specify a start time, end time, and the data value -- in this case,
        // the number of new steps.
        DataPoint dataPoint = dataset.createDataPoint();
        // The single point spans the whole hour and carries a fixed count of 1000 steps for it.
        dataPoint.setTimeInterval(startTime, endTime,
            TimeUnit.MILLISECONDS);
        dataPoint.getValue(Field.FIELD_STEPS).setInt(1000);
        dataset.add(dataPoint);
        
        // await blocks its thread, so the insert runs on a new thread and gives up after one
        // minute.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PendingResult<Status> pendingResult =
                        Fitness.HistoryApi.insertData(mApiClient,
                        dataset);
                Status insertStatus =
                        pendingResult.await(1, TimeUnit.MINUTES);
                // Before querying the data, check to see if the insertion succeeded.
                if (!insertStatus.isSuccess()) {
                    Log.i(TAG, "There was a problem inserting the dataset.");
                    return;
                }

                // At this point, the data has been inserted and can be read.
               	Log.i(TAG, "Data insert was successful!");
            }
        }).start();
        
        
     
        

        Calendar calReadDate = Calendar.getInstance();
        Date nowReadDate = new Date();
        calReadDate.setTime(nowReadDate);
        // The read window is the seven days ending now, grouped into one-day buckets whose raw
        // step deltas are summed into totals.
        long endReadTime = calReadDate.getTimeInMillis();
        calReadDate.add(Calendar.WEEK_OF_YEAR,-1);
        long startReadTime = calReadDate.getTimeInMillis();
        
      //Check how many steps were taken in the last week
        java.text.DateFormat dateFormat = java.text.DateFormat.getDateInstance();
        Log.i(TAG, "Range Start: " + dateFormat.format(startReadTime));
        Log.i(TAG, "Range End: " + dateFormat.format(endReadTime));
        final DataReadRequest readRequest = new DataReadRequest.Builder()
	        .aggregate(DataType.AGGREGATE_STEP_COUNT_DELTA, DataType.TYPE_STEP_COUNT_DELTA)
	        .bucketByTime(1, TimeUnit.DAYS)
	        .setTimeRange(startReadTime, endReadTime, TimeUnit.MILLISECONDS)
	        .build();

	    // Same blocking pattern as the insert: the read runs off the main thread with a one-minute
	    // timeout, and its result is only logged.
	    new Thread(new Runnable() {
	        @Override
	        public void run() {
	            DataReadResult dataReadResult = Fitness.HistoryApi.readData(mApiClient, readRequest).await(1, TimeUnit.MINUTES);
	            if (dataReadResult.getStatus().isSuccess()) {
	            	Log.i(TAG,"read success !");
	            	dumpDataSet(dataReadResult.getDataSet(DataType.AGGREGATE_STEP_COUNT_DELTA));
	            } else {
	            	Log.i(TAG,"read error !");
	            }
	        }
	    }).start();
        
        

        // Builds one raw heart-rate point of 78 bpm stamped with the current time, held in a local
        // data set.
        DataSource heartRateSource = new DataSource.Builder()
                                          .setAppPackageName(this.getApplicationContext().getPackageName())
                                          .setStreamName("Googlefit - heart rate")
                                          .setDataType(DataType.TYPE_HEART_RATE_BPM)
                                          .setType(DataSource.TYPE_RAW)
                                          .build();

        DataSet dataSet = DataSet.create(heartRateSource);
        // Create a data point
        DataPoint point = dataSet.createDataPoint();
        point.setTimestamp(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        point.getValue(Field.FIELD_BPM).setFloat((float)78);
        dataSet.add(point);
        Log.i(TAG,"heartrate add !");
    }
    
    /**
     * Logs the data set's type, then, for each point, its start and end as local times of day and
     * every field's name and value; an empty set logs only the header line.
     */
    private static void dumpDataSet(DataSet dataSet) {
        Log.i(TAG, "Data returned for Data type: " + dataSet.getDataType().getName());
        DateFormat dateFormat = DateFormat.getTimeInstance();

        for (DataPoint dp : dataSet.getDataPoints()) {
            Log.i(TAG, "Data point:");
            Log.i(TAG, "\tType: " + dp.getDataType().getName());
            Log.i(TAG, "\tStart: " + dateFormat.format(dp.getStartTime(TimeUnit.MILLISECONDS)));
            Log.i(TAG, "\tEnd: " + dateFormat.format(dp.getEndTime(TimeUnit.MILLISECONDS)));
            for(Field field : dp.getDataType().getFields()) {
                Log.i(TAG, "\tField: " + field.getName() +
                    " Value: " + dp.getValue(field));
            }
        }
    }


    /**
     * Subscribes this activity to live points of the given source and type, sampled every three
     * seconds; points arrive in onDataPoint, and a successful registration is only logged.
     */
    private void registerFitnessDataListener(DataSource dataSource, DataType dataType) {
        SensorRequest request = new SensorRequest.Builder()
                                    .setDataSource(dataSource) // Optional but recommended for custom data sets.
                                    .setDataType(dataType)// Can't be omitted.
                                    .setSamplingRate(3, TimeUnit.SECONDS)
                                    .build();

        PendingResult<Status> regResult =
                Fitness.SensorsApi.add(mApiClient, request, this);

        regResult.setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                if (status.isSuccess()) {
                    Log.e(TAG, "SensorApi successfully added");
                }
            }
        });
    }

    @Override
	public void onDataPoint(DataPoint dataPoint) {
		// Each field gets its own toast. Field and value are final so the posted Runnable can
		// capture them, and runOnUiThread is used because a toast has to be shown from the main
		// thread.
		for( final Field field : dataPoint.getDataType().getFields()) {
			final Value value = dataPoint.getValue( field );
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), "Field: " + field.getName() + " Value: " + value, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	@Override
	public void onConnectionSuspended(int i) {
	}
}
